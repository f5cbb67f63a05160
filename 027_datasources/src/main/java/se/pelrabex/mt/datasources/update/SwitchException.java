/*
 * A checked exception that carries one of seven integer error codes and an optional cause. When
 * its message is read, it turns the code into user-facing text looked up through Babel. getMessage
 * hands off to getLocalizedMessage, so both return the same translated string.
 */
package se.pelrabex.mt.datasources.update;

import se.pelrabex.mt.datasources.Babel;

public class SwitchException extends Exception {
    
    public static final int BACKUP_FILE_NOT_FOUND = 0;
    public static final int BACKUP_FILE_IO_ERROR = 1;
    
    public static final int H2_DATABASE_SCRIPT_FILE_NOT_FOUND = 2;
    public static final int H2_DATABASE_SCRIPT_IO_ERROR = 3;
    public static final int H2_DATABASE_URI_ERROR = 4;
    
    public static final int SQL_ERROR = 5;

    public static final int UNKNOWN = 6;
    
    /**
     * This is set once by a constructor, and any value outside 0 to 6 falls to the default branch
     * of getLocalizedMessage.
     */
    private int error;
    
    public SwitchException(int error) {
        this(error, null);
    }
    
    public SwitchException(int error, Throwable cause) {
        // With a null cause, as the one-argument constructor passes, getCause returns null and the
        // base detail message is null.
        super(cause);
        
        this.error = error;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        switch (error) {
            case BACKUP_FILE_NOT_FOUND:
                return Babel.getInstance().getString("Some_other_process_is_reading_or_writing_in_the_repository_folder.");
            case BACKUP_FILE_IO_ERROR:
                return Babel.getInstance().getString("Could_not_create_backup,_IO_Error.");
            case H2_DATABASE_SCRIPT_FILE_NOT_FOUND:
                return Babel.getInstance().getString("Could_not_create_a_new_database_to_update.");
            case H2_DATABASE_SCRIPT_IO_ERROR:
                return Babel.getInstance().getString("Could_not_read_the_database_script_file_and_failed_to_create_new_database_to_update_into.");
            case H2_DATABASE_URI_ERROR:
                return Babel.getInstance().getString("Java_malfunction._URL_could_not_convert_to_URI.");
            case SQL_ERROR:
                return Babel.getInstance().getString("Error_while_creating_new_database.");
            case UNKNOWN:
                return Babel.getInstance().getString("Unknown_error.");
            // For an unlisted code this returns Throwable's own message, which super(cause) set to
            // the cause's toString, or to null when there is no cause.
            default:
                return super.getMessage();
        }
    }
}
