/*
 * Base handler that tracks an editable flag while a preference element is parsed. When a child
 * element named editable ends, it reads that element's text and sets the flag only if the text is
 * exactly "true". A null value keeps the earlier state. fillImpl writes the flag into the target,
 * which must be a PreferenceValue.
 */
package se.pelrabex.config.application.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.Setting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

abstract class PreferenceHandler extends StackContentHandler
{
    boolean editable;

    public PreferenceHandler(StackContentHandlerHelper itsStackHelper, Setting itsSetting)
    {
        super(itsStackHelper, itsSetting);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if(qName.equals(ApplicationSetting.EDITABLE.getCode()))
        {
            String value = getValue();
            if(value != null)
            {
                editable = value.equals(ApplicationSetting.TRUE.getCode());
            }
        }
    }

    @Override
    public void fillImpl(Preference itsTarget)
    {
        ((PreferenceValue)itsTarget).set(editable);
    }
}
