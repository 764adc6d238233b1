/*
 * Sorts features in ascending order of getOrder(). Orders 2 and 5 give -3, so the order-2 feature
 * comes first.
 */
package galdeto.asign.client.features;

import java.util.Comparator;

public class FeatureOrderComparator implements Comparator<Feature>
{
    @Override
    public int compare(Feature o1, Feature o2)
    {
        return o1.getOrder() - o2.getOrder();
    }
}
