/*
 * Declares lookup of timestamps as ValueMap lists by repository and type or by IDs, plus saving
 * and removing them, both marked TransactionRequired; Key gathers the string constants.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

public interface TimestampService extends Service {

  public static final class Key {

    public static final String ID = "id";
    public static final String UUID = "uuid";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String TIME = "time";
    public static final String OVERRIDE_TIME = "overrideTime";
    public static final String REPOSITORY_ID = "repositoryID";
  }

  List<ValueMap> getTimestamps(long repositoryID, String type);

  List<ValueMap> getTimestampsByIDs(List<Long> ids);

  @TransactionRequired
  Map saveTimestamp(ValueMap timestamp);

  @TransactionRequired
  void removeTimestamps(List<Long> timestampIDs);


}
