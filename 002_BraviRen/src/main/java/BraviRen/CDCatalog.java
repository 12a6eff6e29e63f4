/*
 * Maps CD titles to artist names in a Hashtable seeded with four entries; addCD and getArtist
 * reject null arguments, and listCD returns the catalog's own table.
 */
package BraviRen;

import java.util.Hashtable;

public class CDCatalog {

    private Hashtable catalog;
    public CDCatalog(){
        catalog = new Hashtable();
        catalog.put("Nickel Creek",         "Nickel Creek"  );
        catalog.put("Let it fall",         "Sam WAtkins"  );
        catalog.put("Aerial Boundary",      "Michael Hedges"   );
        catalog.put("Taprrot",      "Michael Hedges"   );
    }
    public void addCD(String title, String artist) {
        if (title == null || artist == null) {
            throw new IllegalArgumentException("Title and artist cannot be null.");
        }
        // A repeated title overwrites the earlier artist for that key.
        catalog.put(title, artist);
    }

    public String getArtist(String title) {
        if (title == null) {
            throw new IllegalArgumentException("Title cannot be null.");
        }
        // Yields null when no entry has this title.
        return (String) catalog.get(title);
    }

    public Hashtable listCD(){
        return catalog;
    }

}
