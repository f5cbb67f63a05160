/*
 * Mutable mail settings gathered by the installer. Defaults are mail disabled, port 587, TLS on,
 * Swedish, NTLM off and empty strings elsewhere. createProperties flattens them into a map of
 * mail.* names and string values, which EmailHelper copies into the mail session.
 */
package se.pelrabex.mt.server.installer;

import java.util.HashMap;
import java.util.Map;

public class EmailConfig {

	/**
	 * Each language carries the two-letter code written out as mail.iso2lang.
	 */
	public enum EmailLanguage {
		SWEDISH("sv"),
		ENGLISH("en");

		private final String locale;
		private EmailLanguage(String locale) {
			this.locale = locale;
		}
		public String getLocale() {
			return locale;
		}
	}

	private boolean enabled = false;
	private String mailHost = "";
	private int port = 587;
	private String defaultUser = "";
	/**
	 * An empty password means no authentication; isAuth checks only this array's length and never
	 * the user name.
	 */
	private char[] password = "".toCharArray();
	private boolean enableTLS = true;
	private String defaultSenderEmail = "";
	private EmailLanguage emailLanguage = EmailLanguage.SWEDISH;
	private boolean enableNTLM = false;
	private String domain = "";

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDefaultUser() {
		return defaultUser;
	}

	public void setDefaultUser(String defaultUser) {
		this.defaultUser = defaultUser;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it alter this config.
	 */
	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public boolean isEnableTLS() {
		return enableTLS;
	}

	public void setEnableTLS(boolean enableTLS) {
		this.enableTLS = enableTLS;
	}

	public String getDefaultSenderEmail() {
		return defaultSenderEmail;
	}

	public void setDefaultSenderEmail(String defaultSenderEmail) {
		this.defaultSenderEmail = defaultSenderEmail;
	}

	public EmailLanguage getEmailLanguage() {
		return emailLanguage;
	}

	public void setEmailLanguage(EmailLanguage emailLanguage) {
		this.emailLanguage = emailLanguage;
	}

	public boolean isEnableNTLM() {
		return enableNTLM;
	}

	public void setEnableNTLM(boolean enableNTLM) {
		this.enableNTLM = enableNTLM;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isAuth() {
		return (password.length > 0);
	}

	/**
	 * With a non-empty password the map gains mail.smtp.auth "true" and mail.smtp.password; with
	 * an empty one auth is "false" and no password key exists. NTLM adds its mechanism and domain
	 * keys only when enabled, and mail.always.same.sender is always "true".
	 */
	public Map<String, String> createProperties() {
		Map<String, String> properties = new HashMap<>();
		properties.put("mail.smtp.host", mailHost);
		properties.put("mail.smtp.auth", Boolean.toString(isAuth()));
		if (isAuth()) {
			properties.put("mail.smtp.password", new String(password));
		}
		properties.put("mail.smtp.starttls.enable", Boolean.toString(enableTLS));
		properties.put("mail.smtp.port", Integer.toString(port));
		properties.put("mail.always.same.sender", Boolean.toString(true));
		properties.put("mail.iso2lang", emailLanguage.getLocale());
		if (enableNTLM) {
			properties.put("mail.smtp.auth.mechanisms", "NTLM");
			properties.put("mail.smtp.auth.ntlm.domain", domain);
		}

		return properties;
	}

}
