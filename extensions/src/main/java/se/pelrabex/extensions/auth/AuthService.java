package se.pelrabex.extensions.auth;

import java.util.List;

/**
 * Service of the sign-in: who is signed in, and what the product ticket of the user allows.
 */
public interface AuthService {

    UserIdentity getUserIdentity();

    UserAvatar getUserAvatar();

    ProductTicket getProductTicket();

    /**
     * @return the web folders the user may publish to
     */
    List<WebFolder> getWebFolders();
}
