/*
 * Turns one on/off element, chosen by the setting passed at construction, into a boolean. It then
 * applies that value by reflection to the repository configuration setter whose name is built from
 * the setting code. One class thus serves any boolean setting whose code matches a public setter
 * that takes a boolean.
 */
package se.pelrabex.config.repository.xml;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.Setting;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class OnOffHandler extends StackContentHandler {


    private boolean isOn;

    public OnOffHandler(StackContentHandlerHelper stackHelper, Setting setting) {
        super(stackHelper, setting);
    }

    @Override
    public StackContentHandler newInstance() {
        // The new instance keeps the same setting, so it parses the same element.
        return new OnOffHandler(stackHelper, setting);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);

        if (qName.equals(setting.getCode())) {
            if (getValue().equals("on")) {
                isOn = true;
            } else if (getValue().equals("off")) {
                isOn = false;
            } else {
                // Any other text falls back to Boolean parsing: "TRUE" gives true, "yes" gives
                // false.
                isOn = new Boolean(getValue());
            }
        }
    }

    @Override
    public void createImpl(Preference parent) {


        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;

        try {

            // Capitalises the first letter of the code and adds the prefix "set"; for example, a
            // code "showGrid" gives setShowGrid.
            String methodName = "set" + setting.getCode().substring(0, 1).toUpperCase() + setting.getCode().substring(1);

            // The permissions setting is left out and never applied by this handler.
            if ("setPermissions".equals(methodName)) {
                return;
            }

            // getMethod finds only a public method, declared or inherited, whose single parameter
            // is the primitive boolean; invoke autoboxes isOn to match.
            Method method = profile.getClass().getMethod(methodName, boolean.class);

            method.invoke(profile, isOn);
        } catch (Exception ex) {
            // Any failure to look up or invoke the method is logged at SEVERE and not rethrown, so
            // parsing continues with that setting unapplied.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void fillImpl(Preference preference) {
    }
}
