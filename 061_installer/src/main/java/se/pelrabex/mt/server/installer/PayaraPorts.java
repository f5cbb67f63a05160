/*
 * A validated triple of admin, HTTP and HTTPS ports. It converts to and from PayaraConfig and can
 * be read from an existing domain's config/domain.xml. read finds the server element named server
 * and the config it references. It then gathers system properties from domain, config and server,
 * and resolves each listener port, substituting ${...} references. Any failure inside read becomes
 * an IOException.
 */
package se.pelrabex.mt.server.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public record PayaraPorts(int admin, int http, int https)
{
  public PayaraPorts
  {
    // Out-of-range ports are rejected before duplicates are checked. For example, (4848, 8080,
    // 8080) passes the range check and fails the duplicate check.
    if (!valid(admin) || !valid(http) || !valid(https))
    {
      throw new IllegalArgumentException("Ports must be integers from 1 to 65535.");
    }
    if (admin == http || admin == https || http == https)
    {
      throw new IllegalArgumentException("Admin, HTTP and HTTPS ports must be different.");
    }
  }

  public static boolean valid(int port)
  {
    return port >= 1 && port <= 65535;
  }

  public static PayaraPorts from(PayaraConfig config)
  {
    return new PayaraPorts(config.getAdminPort(), config.getHTTPPort(), config.getHTTPSPort());
  }

  public List<Integer> values()
  {
    // The order admin, http, https is relied on by callers that pair positions with names.
    return List.of(admin, http, https);
  }

  public void applyTo(PayaraConfig config) throws IOException
  {
    config.setAdminPort(admin);
    config.setHTTPPort(http);
    config.setHTTPSPort(https);
  }

  public String description()
  {
    return "Admin " + admin + ", HTTP " + http + ", HTTPS " + https;
  }

  public static Optional<PayaraPorts> read(Path domainDir) throws IOException
  {
    // Only a missing domain directory yields empty. A directory without config/domain.xml ends in
    // an IOException.
    if (!Files.exists(domainDir))
    {
      return Optional.empty();
    }

    Path xml = domainDir.resolve("config").resolve("domain.xml");
    try
    {
      var factory = DocumentBuilderFactory.newInstance();
      // Rejecting DOCTYPE declarations and blocking external DTD and schema access keeps parsing
      // limited to the file's own content.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      Element domain = factory.newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
      Element server = named(child(domain, "servers"), "server", "name", "server");
      Element config = named(child(domain, "configs"), "config", "name", server.getAttribute("config-ref"));
      var properties = new HashMap<String, String>();

      // Later scopes overwrite earlier ones with the same name, so a server property beats a
      // config property, which beats a domain property.
      for (Element scope : List.of(domain, config, server))
      {
        for (var n = scope.getFirstChild(); n != null; n = n.getNextSibling())
        {
          if (n instanceof Element e && e.getTagName().equals("system-property"))
          {
            properties.put(e.getAttribute("name"), e.getAttribute("value"));
          }
        }
      }

      Element listeners = child(child(config, "network-config"), "network-listeners");
      // http-listener-1 maps to HTTP and http-listener-2 to HTTPS. Duplicate or invalid values
      // make the constructor throw, and the catch below wraps that.
      return Optional.of(new PayaraPorts(
          port(listeners, "admin-listener", properties),
          port(listeners, "http-listener-1", properties),
          port(listeners, "http-listener-2", properties)));
    }
    catch (Exception ex)
    {
      throw new IOException("Could not read listener ports from " + xml + ": " + ex.getMessage(), ex);
    }
  }

  private static int port(Element listeners, String name, Map<String, String> properties) throws IOException
  {
    String value = named(listeners, "network-listener", "name", name).getAttribute("port");
    // Follows chained references up to 20 times, for example ${A} to ${B} to 8080. A value that is
    // still a reference after that fails in parseInt.
    for (int i = 0; value.startsWith("${") && value.endsWith("}") && i < 20; i++)
    {
      String property = value.substring(2, value.length() - 1);
      value = properties.get(property);
      if (value == null)
      {
        throw new IOException("Unresolved port property: " + property);
      }
    }
    return Integer.parseInt(value);
  }

  private static Element child(Element parent, String tag) throws IOException
  {
    return named(parent, tag, null, null);
  }

  private static Element named(Element parent, String tag, String attribute, String value) throws IOException
  {
    // Searches direct children only and returns the first match. A null attribute matches on the
    // tag alone.
    for (var n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element e &&
          e.getTagName().equals(tag) &&
          (attribute == null || e.getAttribute(attribute).equals(value)))
      {
        return e;
      }
    }
    throw new IOException("Missing " + tag + (attribute == null ? "" : " " + value));
  }
}
