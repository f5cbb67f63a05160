/*
 * Local EJB view of the server configuration bean: server id, server info, portal activation and
 * paged upgrade history.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import se.pelrabex.mt.web.beans.pojos.MTServerException;
import se.pelrabex.mt.web.beans.pojos.PaginationResponse;
import se.pelrabex.mt.web.beans.pojos.ServerInfo;

@Local
public interface MTConfigLocal
{
	String getServerId();
	ServerInfo getServerInfo() throws MTServerException;
	void activate(String activationData) throws MTServerException;
	PaginationResponse getUpgradeHistory(int startAt, int maxResults);
}
