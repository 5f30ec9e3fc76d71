package weather_widget.yarik.by.work_class;

/**
 * An entry of the country/city directory: its id there and its title. Cities use it too.
 */
public class Country {
    private long id;
    private String title;

    public Country(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
