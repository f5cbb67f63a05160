package se.pelrabex.mt.ui.checklist.example.async;

/**
 * A generated subscriber for the checklist example. The names are picked from fixed lists by the
 * identifier, so the same identifier always gives the same person.
 */
class DAOImpl {

    private static final String[] FIRST_NAMES = {
        "Anna", "Erik", "Maria", "Lars", "Karin", "Johan", "Eva", "Per", "Sofia", "Anders",
        "Elin", "Nils", "Ida", "Olof", "Linnea", "Gustav"
    };

    private static final String[] LAST_NAMES = {
        "Andersson", "Berg", "Carlsson", "Dahl", "Ekström", "Forsberg", "Gustafsson", "Holm",
        "Isaksson", "Jansson", "Karlsson", "Lindqvist", "Magnusson", "Nilsson", "Olsson"
    };

    private final long id;
    private String firstName;
    private final String lastName;

    DAOImpl(long id) {
        this.id = id;
        // The two lists have coprime lengths, so the name pairs repeat only every 240 items.
        this.firstName = FIRST_NAMES[(int) (id % FIRST_NAMES.length)];
        this.lastName = LAST_NAMES[(int) (id % LAST_NAMES.length)];
    }

    Long getID() {
        return id;
    }

    String getFirstName() {
        return firstName;
    }

    void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    String getLastName() {
        return lastName;
    }

    String getTitle() {
        return firstName + " " + lastName;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
