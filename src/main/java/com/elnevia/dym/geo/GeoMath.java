/*
 * Computes distances in metres between latitude/longitude points, treating the Earth as a sphere
 * of radius 6371 km. distance gives the great-circle distance by the haversine formula.
 * distancePointSegment works on a local flat plane in metres centred on the point, where the
 * private helpers turn degree differences into metres and scale longitude by the cosine of
 * latitude.
 */
package com.elnevia.dym.geo;

import com.elnevia.LatLng;

public class GeoMath
{
    public static final double RADIUS_EARTH_IN_METRES = 6371000;

    private static final double METRES_PER_DEGREE_LATITUDE
        = RADIUS_EARTH_IN_METRES * Math.PI / 180;

    private static double cosDegrees(double deg)
    {
        return Math.cos(deg * Math.PI / 180);
    }

    private static double metresPerDegreeLongitude(double lat)
    {
        return METRES_PER_DEGREE_LATITUDE * cosDegrees(lat);
    }

    private static double haversin(double rad)
    {
        double s;
        // Returns sin²(rad/2), the haversine of the angle; s is assigned and squared within one
        // expression.
        return (s=Math.sin(rad/2))*s;
    }

    public static double distance(LatLng x, LatLng y)
    {
        double dLat = (y.getLat()-x.getLat())*Math.PI/180,
            dLng = (y.getLng()-x.getLng())*Math.PI/180;
        double a = haversin(dLat)
            + cosDegrees(x.getLat())*cosDegrees(y.getLat())*haversin(dLng);
        // For nearly antipodal points, rounding can push a slightly above 1, and then sqrt(1-a)
        // would be NaN; clamping keeps c at most π.
        if (a > 1)
            a = 1;
        double c = 2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
        return RADIUS_EARTH_IN_METRES*c;
    }

    // Flat-earth approximation, meant for short distances.
    private static double nearbyDistance(LatLng x, LatLng y)
    {
        double dLatM = METRES_PER_DEGREE_LATITUDE * (x.getLat()-y.getLat()),
            dLngM = metresPerDegreeLongitude(x.getLat()) * (x.getLng()-y.getLng());
        return Math.sqrt(dLatM*dLatM+dLngM*dLngM);
    }

    /**
     * Distance of a point from a line segment.
     */
    public static double distancePointSegment(LatLng x, LatLng p, LatLng q)
    {
        // x is the origin of the plane, and the longitude scale at x's latitude is used for both p
        // and q.
        double mx = metresPerDegreeLongitude(x.getLat());
        double
            xpx = mx*(p.getLng()-x.getLng()), xpy = METRES_PER_DEGREE_LATITUDE*(p.getLat()-x.getLat()),
            xqx = mx*(q.getLng()-x.getLng()), xqy = METRES_PER_DEGREE_LATITUDE*(q.getLat()-x.getLat());
        double
            dx = xqx-xpx, dy = xqy-xpy,
            norm = Math.sqrt(dx*dx+dy*dy),
            ux = dx/norm, uy = dy/norm;

        // Here (inx, iny) is p minus its projection onto the unit direction u, which is the vector
        // from x to the nearest point on the infinite line through p and q.
        double dotProd = xpx*ux + xpy*uy,
            inx = xpx-ux*dotProd, iny = xpy-uy*dotProd;

        // Foot of the perpendicular outside the segment's bounds: use the nearer endpoint.
        if ((inx<xpx && inx<xqx) || (inx>xpx && inx>xqx)
            || (iny<xpy && iny<xqy) || (iny>xpy && iny>xqy))
        {
            return Math.min(nearbyDistance(x, p), nearbyDistance(x, q));
        }
        else
        {
            return Math.sqrt(inx*inx+iny*iny);
        }
    }
}
