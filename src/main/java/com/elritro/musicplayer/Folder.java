/*
 * Holds one scanned folder's display name and path, its audio file count, and whether the user has
 * ticked it in the list.
 */
package com.elritro.musicplayer;

public class Folder implements Cloneable {
    private String name;
    private String path;
    private int musicCount;
    private boolean checked;

    /**
     * A new folder starts unticked, with a count of 0 until setMusicCount runs.
     */
    public Folder(String name, String path) {
        musicCount = 0;
        checked = false;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getMusicCount() {
        return musicCount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
    }

    @Override
    public Folder clone() {
        Folder f = null;
        try {
            f = (Folder) super.clone();
        } catch (CloneNotSupportedException e) {
            //ignora
        }
        return f;
    }
}
