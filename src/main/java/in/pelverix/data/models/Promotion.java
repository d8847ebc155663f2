/*
 * Holds one home-carousel card as Gson reads it from a promotions reply, and any key the reply
 * omits leaves its field null.
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * One card of the home carousel. The two colours are "#RRGGBB" strings.
 */
public class Promotion {
    private String title;
    private String description;
    /**
     * Gson fills this from the snake_case key "button_text", while the unannotated fields match
     * their JSON keys by name.
     */
    @SerializedName("button_text")
    private String buttonText;
    /**
     * The two background colours come from the keys "bg_color_from" and "bg_color_to".
     */
    @SerializedName("bg_color_from")
    private String bgColorFrom;
    @SerializedName("bg_color_to")
    private String bgColorTo;
    private String link;

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getButtonText() { return buttonText; }
    public String getBgColorFrom() { return bgColorFrom; }
    public String getBgColorTo() { return bgColorTo; }
    public String getLink() { return link; }
}
