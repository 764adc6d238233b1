package galdeto.asign.client.mission;

import android.view.View;

/**
 * A section header of the mission stream list: a title, a details line and an optional action
 * button. The list finds headers by identity, so equals is not overridden.
 */
public class Header {

    public String title;
    public String detailsText;
    public boolean showDetailsText;
    public boolean showActionButton;
    public String actionButtonText;
    public View.OnClickListener actionListener;

    public Header(String title, String detailsText, boolean showDetailsText, boolean showActionButton,
                  String actionButtonText, View.OnClickListener actionListener) {
        this.title = title;
        this.detailsText = detailsText;
        this.showDetailsText = showDetailsText;
        this.showActionButton = showActionButton;
        this.actionButtonText = actionButtonText;
        this.actionListener = actionListener;
    }
}
