/*
 * An ordered set of sample series with overall start and end times and lookup by time range.
 */
package app.sensor;

import java.util.ArrayList;

public interface SampleSeriesList {
   void addSeries(SampleSeries seriesToAdd);

   long getEndTime();

   SampleSeries getSeries(int seriesIndex);

   int getCount();

   ArrayList getSeriesBetween(long startTime, long endTime);

   long getStartTime();

   boolean hasData();
}
