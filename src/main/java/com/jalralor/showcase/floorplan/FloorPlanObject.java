package com.jalralor.showcase.floorplan;

/**
 * One floor plan of the show, as listed by FloorPlanDataSet.getFloorPlans.
 */
public class FloorPlanObject {
    private final String id;
    private final String title;
    private final int displayOrder;

    FloorPlanObject(String id, String title, int displayOrder) {
        this.id = id;
        this.title = title;
        this.displayOrder = displayOrder;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
