/*
 * Holds a server version as three Integer parts, major, minor and update, which JAXB reads
 * straight from the fields as elements of those names; an instance is filled once from a
 * ServerVersion and then only read.
 */
package se.pelrabex.mt.web.api.version;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import se.pelrabex.mt.server.ServerVersion;

@XmlRootElement
@XmlType(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class Version implements Serializable{

	@XmlElement(name="major")
	private Integer major;
	
	@XmlElement(name="minor")
	private Integer minor;

	@XmlElement(name="update")
	private Integer update;
	
	/**
	 * JAXB needs this no-argument form; it leaves all three parts null.
	 */
	public Version(){
	}
	
	public Version(ServerVersion version){
		major = version.getMajor();
		minor = version.getMinor();
		update = version.getUpdate();
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public Integer getUpdate() {
		return update;
	}
}
