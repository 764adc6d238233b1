/*
 * Holds a plain id/value string pair attached to a Feature. The constructor stores both through
 * the setters, and either one may be null.
 */
package galdeto.asign.client.features;

public class Parameter
{
    private String _id;
    private String _value;

    public String get_id()
    {
        return _id;
    }

    public void set_id(String _id)
    {
        this._id = _id;
    }

    public String get_value()
    {
        return _value;
    }

    public void set_value(String _value)
    {
        this._value = _value;
    }

    public Parameter(String id, String value)
    {
        this.set_value(value);
        this.set_id(id);
    }
}
