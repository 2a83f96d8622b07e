package geometry;

/** A polygon of the race map */
public class MapPolygon {
}
