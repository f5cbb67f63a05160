/*
 * String keys that a search thread passes to ResultCollector.error, one for each kind of failure:
 * I/O, XML parsing, or anything else.
 */
package se.pelrabex.mt.web.search.applet;

public interface ErrorMessages {

	public static final String SEARCH_THREAD_IO_ERROR = "search_thread_io_error";
	public static final String SEARCH_THREAD_XML_ERROR = "search_thread_xml_error";
	public static final String SEARCH_THREAD_GENERAL_ERROR = "search_thread_general_error";
}
