/*
 * Reads an integer value for a setting. When an element ends, it parses the defaultValue text
 * collected by the parent handler, and fillImpl writes the number into the target. With no text
 * defaultInt stays 0, and text "12" gives 12. Non-numeric text makes endElement throw
 * NumberFormatException.
 */
package se.pelrabex.config.application.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.Setting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class IntegerValueHandler extends DefaultValueHandler
{
    int defaultInt;

    public IntegerValueHandler(StackContentHandlerHelper itsStackHelper, Setting itsSetting)
    {
        super(itsStackHelper, itsSetting);
    }

    @Override
    public void fillImpl(Preference itsTarget)
    {
        ((PreferenceValue)itsTarget).set(defaultInt);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if(defaultValue != null)
        {
            defaultInt = Integer.parseInt(defaultValue);
        }
    }

    @Override
    public StackContentHandler newInstance()
    {
        return new IntegerValueHandler(stackHelper, setting);
    }

}
