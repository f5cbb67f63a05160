/*
 * Reads a boolean value for a setting. After the parent handler collects the element's
 * defaultValue text, endElement turns it into a flag, and fillImpl writes that flag into the
 * target preference. Only text exactly equal to "true" gives true. A null defaultValue keeps the
 * earlier flag, which is false on a fresh handler.
 */
package se.pelrabex.config.application.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.Setting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class BooleanValueHandler extends DefaultValueHandler
{
    boolean enabled;

    public BooleanValueHandler(StackContentHandlerHelper itsStackHelper, Setting itsSetting)
    {
        super(itsStackHelper, itsSetting);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if(defaultValue != null)
        {
            enabled = defaultValue.equals(ApplicationSetting.TRUE.getCode());
        }
    }

    /**
     * The cast throws ClassCastException if the target is not a PreferenceValue.
     */
    @Override
    public void fillImpl(Preference itsTarget)
    {
        ((PreferenceValue)itsTarget).set(enabled);
    }

    @Override
    public StackContentHandler newInstance()
    {
        // A fresh handler with the same helper and setting, so the enabled flag is not carried
        // over.
        return new BooleanValueHandler(stackHelper, setting);
    }

}
