/*
 * Looks up server users in two ways: all of them through an MTIterator, or as a list for given
 * user names, either as headers or as full users.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The users of the server.
 */
public interface MTUserStore {

    MTIterator<MTUserHeader> findUserHeaders() throws MTAccessException;

    List<MTUserHeader> findUserHeaders(List<String> usernames) throws MTAccessException;

    MTIterator<MTUser> findUsers() throws MTAccessException;

    List<MTUser> findUsers(List<String> usernames) throws MTAccessException;
}
