/*
 * Workout-list entry for a folder: name and description are ordinary bean properties, while the
 * directory is kept out of Jackson serialization and the id comes from the directory's name.
 */
package net.aldaro.indoorcyclingworkout.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

public class Folder implements WorkoutEntry {
    private File directory;
    private String name;
    private String description;

    @Override
    @JsonIgnore
    public String getId() {
        // Throws NullPointerException if setDirectory was never called.
        return directory.getName();
    }

    @JsonIgnore
    public File getDirectory() {
        return directory;
    }

    @JsonIgnore
    public void setDirectory(File directory) {
        this.directory = directory;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
