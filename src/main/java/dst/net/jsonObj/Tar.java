/*
 * A tariff number with its price; clone hands the copying to AndroidOperations.cloneObject and
 * casts the result back.
 */
package dst.net.jsonObj;

import dst.net.droid.AndroidOperations;

public class Tar
{
    public int  Number;
    public double Price;

    @Override
    public Tar clone()
    {
        return (Tar)AndroidOperations.cloneObject(this);
    }
}
