/*
 * Tracks, for one event type, the Generic entity last begun for it, how many lines have been
 * counted for it and whether the lines that follow should still be taken. incrementLines adds one
 * to the count, and setMoreLines and unsetMorelines switch the flag.
 */
package oracle.rat.tfa.type;

import oracle.rat.tfa.entity.Generic;

/**
 * A generic event type being followed: the entity last started for it, its line count and
 * whether more lines are wanted.
 */
public class EventType {

    private String eventTypeId;
    private Integer lines;
    private Generic genericEntity;
    /**
     * Starts true, so a new event type takes lines until unsetMorelines is called.
     */
    private boolean moreLines = true;

    public EventType(String eventTypeId, Integer lines, Generic genericEntity)
    {
        this.eventTypeId = eventTypeId;
        this.lines = lines;
        this.genericEntity = genericEntity;
    }

    public String getEventTypeId()
    {
        return eventTypeId;
    }

    public Integer getLines()
    {
        return lines;
    }

    public void setLines(Integer lines)
    {
        this.lines = lines;
    }

    public void incrementLines()
    {
        // Unboxes and reboxes the Integer, so lines must already be set here.
        lines++;
    }

    public Generic getGenericEntity()
    {
        return genericEntity;
    }

    public void setGenericEntity(Generic genericEntity)
    {
        this.genericEntity = genericEntity;
    }

    public boolean getMoreLines()
    {
        return moreLines;
    }

    public void setMoreLines()
    {
        moreLines = true;
    }

    public void unsetMorelines()
    {
        moreLines = false;
    }
}
