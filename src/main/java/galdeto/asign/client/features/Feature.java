/*
 * Describes one switchable feature. It holds a description key that is matched against the
 * FeatureManager constants, its parameters, enabled and can-be-disabled flags, a sort order, and
 * public display fields such as menu flags, colour, human-readable text and icon resource ids. The
 * getters and setters only store and return values and do no cross-checks, so setEnabled(false) is
 * accepted even when canBeDisabled is false.
 */
package galdeto.asign.client.features;

import android.graphics.Color;

import java.util.ArrayList;

public class Feature
{
    private ArrayList<Parameter> _parameters;
    private String _description;
    /**
     * A new feature starts enabled, able to be disabled, at order 0, shown on neither the main
     * menu nor the circle button, and with a white main-menu colour.
     */
    private boolean _isEnabled = true;
    private boolean _canBeDisabled = true;
    /**
     * This is the sort key read by FeatureOrderComparator, and lower values sort first.
     */
    private int _order = 0;
    public boolean showOnMainMenu = false;
    public boolean showOnCircleButton = false;
    /**
     * Holds a packed colour int from android.graphics.Color, not a resource id.
     */
    public int mainMenuColour = Color.WHITE;
    public String humanDescription;
    public int iconBigResourceId;
    public int iconSmallResourceId;

    public ArrayList<Parameter> getParameters()
    {
        return _parameters;
    }

    public void setParameters(ArrayList<Parameter> parameters)
    {
        this._parameters = parameters;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        this._description = description;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public void setEnabled(boolean isEnabled)
    {
        this._isEnabled = isEnabled;
    }

    public boolean canBeDisabled()
    {
        return _canBeDisabled;
    }

    public void setCanBeDisabled(boolean canBeDisabled)
    {
        this._canBeDisabled = canBeDisabled;
    }

    public int getOrder()
    {
        return _order;
    }

    public void setOrder(int order)
    {
        this._order = order;
    }

    public Feature()
    {

    }

    /**
     * Leaves showOnCircleButton at its default of false; use the ten-argument constructor to set
     * it. Values go through the setters, so both constructors store them the same way.
     */
    public Feature(ArrayList<Parameter> parameters,
                   String description,
                   boolean showOnMainMenu,
                   boolean isEnabled,
                   boolean canBeDisabled,
                   int order,
                   String humanDescription,
                   int iconBigResourceId,
                   int iconSmallResourceId)
    {
        this.setParameters(parameters);
        this.setDescription(description);
        this.showOnMainMenu = showOnMainMenu;
        this.setCanBeDisabled(canBeDisabled);
        this.setOrder(order);
        this.setEnabled(isEnabled);

        this.humanDescription = humanDescription;
        this.iconBigResourceId = iconBigResourceId;
        this.iconSmallResourceId = iconSmallResourceId;
    }

    /**
     * Works the same as the nine-argument constructor, but takes showOnCircleButton as the fourth
     * argument.
     */
    public Feature(ArrayList<Parameter> parameters,
                   String description,
                   boolean showOnMainMenu,
                   boolean showOnCircleButton,
                   boolean isEnabled,
                   boolean canBeDisabled,
                   int order,
                   String humanDescription,
                   int iconBigResourceId,
                   int iconSmallResourceId)
    {
        this.setParameters(parameters);
        this.setDescription(description);
        this.showOnMainMenu = showOnMainMenu;
        this.showOnCircleButton = showOnCircleButton;
        this.setCanBeDisabled(canBeDisabled);
        this.setOrder(order);
        this.setEnabled(isEnabled);

        this.humanDescription = humanDescription;
        this.iconBigResourceId = iconBigResourceId;
        this.iconSmallResourceId = iconSmallResourceId;
    }
}
