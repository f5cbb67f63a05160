/*
 * Checks how CustomPublishService.publish reports a failing CustomPublish. A
 * CustomPublishConfigException from readConfig must come out as a PublishException that has it as
 * its cause. An IOException from run must come out as that same exception, not wrapped. The two
 * helpers build interface proxies: one answers by method name, and the other throws one given
 * failure.
 */
package se.pelrabex.mt.publish.custom;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.custom.CustomPublish;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.CustomPublishConfigException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * The custom publish service with a custom publication that fails.
 */
class CustomPublishServiceTest {

    /** A stand-in of the interface whose named methods answer as given, the others null. */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Matching is by method name alone, so every overload of a name gets the same answer and
        // the arguments are ignored.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    /** A stand-in of the interface whose named method throws the failure, the others null. */
    private static <T> T failing(Class<T> type, String name, Throwable failure) {
        // A checked failure that the called method does not declare reaches the caller as an
        // UndeclaredThrowableException, as java.lang.reflect.Proxy does.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (method.getName().equals(name)) {
                        throw failure;
                    }
                    // When run is the failing method, readConfig still answers an empty config, so
                    // publish gets past reading the configuration.
                    return method.getName().equals("readConfig") ? stub(CustomPublishConfig.class, Map.of()) : null;
                }));
    }

    @Test
    void failedPublicationIsPublishExceptionOrIOException() {
        CustomPublishService service = new CustomPublishService();
        service.bindStore(stub(MTStore.class, Map.of("getCurrentRepository", stub(MTRepository.class, Map.of()),
                "getCurrentLanguages", List.of())));
        // The profile data is an empty byte array.
        PublishProfile profile = stub(PublishProfile.class, Map.of("getProfileData", new byte[0]));

        CustomPublishConfigException invalid = new CustomPublishConfigException("no config.xml");
        service.bindCustomPublish(failing(CustomPublish.class, "readConfig", invalid));
        // assertSame requires the cause to be the very exception object that readConfig threw.
        assertSame(invalid, assertThrows(PublishException.class,
                () -> service.publish(profile, null, null, new HashMap<>(), false, new HashMap<>())).getCause());

        IOException uploadFailure = new IOException("upload failed");
        // Binding again replaces the failing CustomPublish. With readConfig answering, the failure
        // can only come from run.
        service.bindCustomPublish(failing(CustomPublish.class, "run", uploadFailure));
        // The IOException must be thrown as it is, not wrapped in a PublishException.
        assertSame(uploadFailure, assertThrows(IOException.class,
                () -> service.publish(profile, null, null, new HashMap<>(), false, new HashMap<>())));
    }
}
