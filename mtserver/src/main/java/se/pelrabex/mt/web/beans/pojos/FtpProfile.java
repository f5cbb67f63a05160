/*
 * Holds one FTP or SFTP publish profile, built either from a stored plugin data row or, through
 * the no-argument constructor and setters, from a request body. The entity constructor scans the
 * row's text with a regex, keeps the first value of each field name and undoes XML escapes. It
 * then maps the stored names (title, hostName, username, zipped, zipOnly, publishLocation and
 * others) onto this class's fields. update merges a partially filled profile into a loaded one, so
 * fields a request leaves null keep their stored values.
 */
package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.mt.web.beans.entities.PluginDataEntity;

/**
 * An FTP or SFTP publish profile of a repository. It is stored as plugin data with key
 * "ftp-server", whose text content lists the fields as
 * &lt;field-value name="..." value="..."&gt; elements.
 */
public class FtpProfile implements Serializable {

    /**
     * Matches only when name comes before value, each is double quoted and they are separated by
     * whitespace. A value cannot hold a literal double quote, so quotes arrive as &quot;. A field
     * written in another layout does not match and stays null.
     */
    private static final Pattern FIELD_VALUE = Pattern.compile(
            "<field-value\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"");

    /**
     * The id of the plugin data row this profile was read from.
     */
    private Long id;
    private String name;
    private String description;
    private String host;
    private String path;
    private String protocol;
    /**
     * Boxed so that null can mean "not supplied", which update relies on.
     */
    private Integer port;
    private String logonType;
    private String user;
    private String password;
    /**
     * Boxed Booleans: null means absent, as opposed to an explicit false.
     */
    private Boolean compressFiles;
    private Boolean onlyCompressedFiles;
    private String zipFilename;
    private String webUrl;

    public FtpProfile() {
    }

    public FtpProfile(PluginDataEntity data) {
        this.id = data.getId();
        Map<String, String> fields = new HashMap<>();
        String content = data.getTextContent();
        if (content != null) {
            Matcher m = FIELD_VALUE.matcher(content);
            while (m.find()) {
                // putIfAbsent makes the first occurrence win when a field name appears twice in
                // the content.
                fields.putIfAbsent(m.group(1), unescapeXml(m.group(2)));
            }
        }
        name = fields.get("title");
        description = fields.get("description");
        host = fields.get("hostName");
        path = fields.get("path");
        protocol = fields.get("protocol");
        String p = fields.get("port");
        try {
            // The value is trimmed before parsing, so " 22 " gives 22. A value made only of spaces
            // passes the isEmpty check but trims to "" and throws.
            port = (p == null || p.isEmpty()) ? null : Integer.valueOf(p.trim());
        } catch (NumberFormatException ex) {
            // A port that is not a number, such as "abc", or that is out of int range, is stored
            // as unset instead of failing the whole load.
            port = null;
        }
        logonType = fields.get("logonType");
        user = fields.get("username");
        password = fields.get("password");
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" give
        // false. A missing key gives null.
        compressFiles = fields.containsKey("zipped") ? Boolean.valueOf(fields.get("zipped")) : null;
        onlyCompressedFiles = fields.containsKey("zipOnly") ? Boolean.valueOf(fields.get("zipOnly")) : null;
        zipFilename = fields.get("zipFileName");
        webUrl = fields.get("publishLocation");
    }

    private static String unescapeXml(String s) {
        // &amp; is replaced last so that an escaped entity stays literal: "&amp;lt;" becomes
        // "&lt;", not "<". Replacing it first would unescape twice.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Copies every field that is set in the other profile into this one.
     */
    public void update(FtpProfile other) {
        // Only non-null fields of other are copied, so an empty string still overwrites a stored
        // value. The id is never copied, and other must not be null.
        if (other.name != null) {
            name = other.name;
        }
        if (other.description != null) {
            description = other.description;
        }
        if (other.host != null) {
            host = other.host;
        }
        if (other.path != null) {
            path = other.path;
        }
        if (other.protocol != null) {
            protocol = other.protocol;
        }
        if (other.port != null) {
            port = other.port;
        }
        if (other.logonType != null) {
            logonType = other.logonType;
        }
        if (other.user != null) {
            user = other.user;
        }
        if (other.password != null) {
            password = other.password;
        }
        if (other.compressFiles != null) {
            compressFiles = other.compressFiles;
        }
        if (other.onlyCompressedFiles != null) {
            onlyCompressedFiles = other.onlyCompressedFiles;
        }
        if (other.zipFilename != null) {
            zipFilename = other.zipFilename;
        }
        if (other.webUrl != null) {
            webUrl = other.webUrl;
        }
    }

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long while getId returns Long, so an id can be set but not cleared to null
     * here.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getLogonType() {
        return logonType;
    }

    public void setLogonType(String logonType) {
        this.logonType = logonType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean isCompressFiles() {
        return compressFiles;
    }

    public void setCompressFiles(Boolean compressFiles) {
        this.compressFiles = compressFiles;
    }

    public Boolean isOnlyCompressedFiles() {
        return onlyCompressedFiles;
    }

    public void setOnlyCompressedFiles(Boolean onlyCompressedFiles) {
        this.onlyCompressedFiles = onlyCompressedFiles;
    }

    public String getZipFilename() {
        return zipFilename;
    }

    public void setZipFilename(String zipFilename) {
        this.zipFilename = zipFilename;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
