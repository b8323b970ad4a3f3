/*
 * Holds one boot animation's details and carries them between Android components as a Parcel.
 * writeToParcel turns all thirteen values into one string array in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads that array back by position and parses the boolean
 * and int values from their text. Most setters store their argument as given. setYoutubeUrl
 * instead stores a full watch-page address built from its argument.
 */
package com.calbebex.bootbox;

import android.os.Parcel;
import android.os.Parcelable;

public class Boot implements Parcelable {
    String name;
    String author;
    String preview;
    String gif;
    String youtube;
    String download;
    String notes;
    String category;
    String resolution;
    boolean webview;
    boolean fillparent;
    int id;
    int timesfetched;
    /**
     * Sizes the array that the Parcel constructor reads, so it must equal the number of strings
     * writeToParcel writes, currently 13. It is not itself written to the Parcel.
     */
    int totalFields = 13;
    
    public Boot() {
    }
    
    public Boot(Parcel in) {
        // Parcel.readStringArray fills an array the caller supplies, and that array's length has
        // to match the length that was written.
        String[] data = new String[totalFields];
        in.readStringArray(data);
        // the order needs to be the same as in writeToParcel() method
        this.name = data[0];
        this.author = data[1];
        this.preview = data[2];
        this.gif = data[3];
        this.youtube = data[4];
        this.download = data[5];
        this.notes = data[6];
        this.category = data[7];
        this.resolution = data[8];
        // Boolean.valueOf yields true only for the text "true" in any letter case. Any other text,
        // including null, becomes false, while writeToParcel writes "true" or "false".
        this.webview = Boolean.valueOf(data[9]);
        this.fillparent = Boolean.valueOf(data[10]);
        // parseInt throws NumberFormatException on text that is not a decimal int. The round trip
        // works because writeToParcel writes these values with String.valueOf.
        this.id = Integer.parseInt(data[11]);
        this.timesfetched = Integer.parseInt(data[12]);
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getTimesfetched() {
        return timesfetched;
    }
    
    public void setTimesfetched(int timesfetched) {
        this.timesfetched = timesfetched;
    }
    
    public String getName() {
        return name;
    }
    
    public String getNameWithResolution() {
        // Joins the two values with no separator: name "Nexus" and resolution "720x1280" give
        // "Nexus720x1280". A null resolution appends the text "null".
        return name+getResolution();
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getAuthor() {
        return author;
    }
    
    public void setAuthor(String author) {
        this.author = author;
    }
    
    public String getPreviewUrl() {
        return preview;
    }
    
    public void setPreviewUrl(String preview) {
        this.preview = preview;
    }
    
    public String getGifUrl() {
        return gif;
    }
    
    public void setGifUrl(String gif) {
        this.gif = gif;
    }
    
    public String getYoutubeUrl() {
        return youtube;
    }
    
    public void setYoutubeUrl(String youtube) {
        // Prefixes the argument with a fixed watch-page address, so getYoutubeUrl returns the full
        // address rather than the value passed in. Passing an address that is already complete
        // would add the prefix a second time.
        this.youtube = "http://www.youtube.com/watch?v="+youtube;
    }
    
    public String getDownloadUrl() {
        return download;
    }
    
    public void setDownloadUrl(String download) {
        this.download = download;
    }
    
    public String getNotes() {
        return notes;
    }
    
    public void setNotes(String notes) {
        this.notes = notes;
    }
    
    public String getCategory() {
        return category;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getResolution() {
        return resolution;
    }
    
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
    
    public boolean isWebview() {
        return webview;
    }
    
    public void setWebview(boolean webview) {
        this.webview = webview;
    }
    
    public boolean isFillparent() {
        return fillparent;
    }
    
    public void setFillparent(boolean fillparent) {
        this.fillparent = fillparent;
    }
    
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads by index. Adding a field means
        // changing this list, those indices and totalFields together.
        dest.writeStringArray(new String[] {
                this.name,
                this.author,
                this.preview,
                this.gif,
                this.youtube,
                this.download,
                this.notes,
                this.category,
                this.resolution,
                String.valueOf(this.webview),
                String.valueOf(this.fillparent),
                String.valueOf(this.id),
                String.valueOf(this.timesfetched)
            });
    }
    
    /**
     * Parcelable requires a static CREATOR to rebuild objects. createFromParcel passes its Parcel
     * to the Parcel constructor, and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Boot> CREATOR = new Parcelable.Creator<Boot>() {
        @Override
        public Boot createFromParcel(Parcel source) {
            return new Boot(source);
        }
        
        @Override
        public Boot[] newArray(int size) {
            return new Boot[size];
        }
    };
}
