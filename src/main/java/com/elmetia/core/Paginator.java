package com.elmetia.core;

/**
 * A page of results that is walked with string cursors (see open.KTLeaderboardPaginator).
 */
public abstract class Paginator {

    public abstract String getNextCursor();

    public abstract void setNextCursor(String cursor);

    public abstract String getPreviousCursor();

    public abstract void setPreviousCursor(String cursor);
}
