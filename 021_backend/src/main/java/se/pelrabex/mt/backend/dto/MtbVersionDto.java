/*
 * Reports the backend, server and database versions as a plain bean; none of its fields use
 * InputField, but serialization still goes through the inputFieldFilter filter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbVersionDto {
	private String mtBackendVersion;
	private String mtServerVersion;
	/**
	 * This is a primitive int, so NON_NULL never drops it: an unset value is written as 0, while
	 * unset version strings are left out.
	 */
	private int dbVersion;

	public String getMtBackendVersion() {
		return mtBackendVersion;
	}

	public void setMtBackendVersion(String mtBackendVersion) {
		this.mtBackendVersion = mtBackendVersion;
	}

	public String getMtServerVersion() {
		return mtServerVersion;
	}

	public void setMtServerVersion(String mtServerVersion) {
		this.mtServerVersion = mtServerVersion;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}
}
