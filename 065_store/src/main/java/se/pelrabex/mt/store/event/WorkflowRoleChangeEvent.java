/*
 * Converts a map from model id to user ids, plus one role name, into an XML DOM document and back,
 * as a workflow role change event. serialize writes a model element per entry, with a user element
 * per id, and then a single role element; every string is escaped before the text is parsed.
 * deserialize rebuilds the map from the model elements and takes the role from the first role
 * element.
 */
package se.pelrabex.mt.store.event;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WorkflowRoleChangeEvent 
{
	private Map<Long, Set<String>> modelUsers;
    private String role;

    private WorkflowRoleChangeEvent(Map<Long, Set<String>> modelUsers, String role)
    {
        this.modelUsers = modelUsers;
        this.role = role;
    }

    public Map<Long, Set<String>> getModelUsers()
    {
    	return modelUsers;
    }

    public String getRole()
    {
    	return role;
    }

    public static Document serialize(Map<Long, Set<String>> modelUsers, String role) throws ParserConfigurationException
    {
        try
        {
            // As with subscriber changes, the markup is assembled as a string, so user ids and the
            // role must pass through escape. A null role is written as the text "null".
            String dom = "<?xml version='1.0' encoding='utf-8'?>"+
                            "<workflowRoleChange>"+
                            modelUsers.entrySet().stream().reduce("", (acc,entry) -> acc + 
                                "<model id='"+entry.getKey()+"'>"+ 
                                entry.getValue().stream().reduce("", (acc2,user)-> acc2+"<user id='"+escape(user)+"' />", String::concat )+
                                "</model>", String::concat )+
                            "<role>"+escape(role) +"</role>"+
                            "</workflowRoleChange>";

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(dom)));
        }
        catch (SAXException | IOException ex)
        {
            Logger.getLogger(WorkflowRoleChangeEvent.class.getName()).log(Level.SEVERE, null, ex);
            // SAX and I/O failures are logged and then rethrown as an unchecked exception.
            throw new RuntimeException("Cannot parse", ex);
        }
    }

    // Escapes a value for use inside XML text or a quoted attribute
    private static String escape(String value)
    {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&apos;").replace("\"", "&quot;");
    }

    public static WorkflowRoleChangeEvent deserialize(Document dom) throws XPathExpressionException 
    {
    	Map<Long, Set<String>> modelUsers = new HashMap<>();
        NodeList modelUsersElems = dom.getElementsByTagName("model");
        NodeList roleElems = dom.getElementsByTagName("role");

        for (int i=0; i<modelUsersElems.getLength(); i++)
        {
            Element modelUsersElem = (Element)modelUsersElems.item(i);
            Set<String> users = new HashSet<>();
            // A non-numeric id makes Long.parseLong throw. A repeated model id replaces the user
            // set stored for the earlier one.
            modelUsers.put(Long.parseLong(modelUsersElem.getAttribute("id")), users);

            NodeList usersElems = modelUsersElem.getElementsByTagName("user");
            for (int j=0; j<usersElems.getLength(); j++)
            {
                Element usersElem = (Element)usersElems.item(j);
                users.add(usersElem.getAttribute("id"));
            }
        }

        // NodeList.item returns null past the end, so a document without a role element fails here
        // with a NullPointerException. Any role element after the first is ignored.
        String role = roleElems.item(0).getTextContent();

        return new WorkflowRoleChangeEvent(modelUsers, role);
    }
}
