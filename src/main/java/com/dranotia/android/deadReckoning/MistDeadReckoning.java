/*
 * Estimates a position in metres by dead reckoning. Callers feed each step through the chained
 * setters (call time, compass samples, linear acceleration, angle, position) and then call
 * estimate. estimate asks LocalCloud whether the user is moving, turns the compass heading into a
 * bearing, optionally adds a filtered device offset, and steps the position by speed times time
 * along that bearing. It can then snap the result to a wayfinding path. Each result becomes the
 * current position for the next call, so estimates chain; executeTest replays recorded samples
 * through the same sequence.
 */
package com.dranotia.android.deadReckoning;

import android.content.Context;

import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.deadReckoning.filter.BaseFilter;
import com.dranotia.android.deadReckoning.path.MSTPath;
import com.dranotia.android.deadReckoning.path.MSTWayfinder;
import com.dranotia.android.deadReckoning.path.PathHelper;
import com.dranotia.android.deadReckoning.path.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   <p>
 *  This class implement Dead reckoning estimation.
 *  Here currentX,currentY is in meters
 *  </br>
 *   </p>
 */


public class MistDeadReckoning {
    /**
     * Each filter is optional; when null, the raw value is used, and deviceOffset keeps its last
     * value.
     */
    private BaseFilter offsetFilter = null;
    private BaseFilter speedFilter = null;
    private BaseFilter magneticFilter = null;
    /**
     * Added to the heading in estimate; it is only recomputed when offsetFilter is set and both
     * useOffset and useAngle are true.
     */
    private Double deviceOffset = 0.0;
    private boolean useOffset = true;
    private double currentHeading = 0.0;
    private double lastHeading = 0.0;
    private double angle = 0.0;
    private  boolean useAngle = false;
    private JSONArray linearAcc ;
    private double currentX = 0.0;
    private double currentY = 0.0;
    private double lastX = 0.0;
    private double lastY = 0.0;
    /**
     * Zero means no call time has been recorded yet, so the first setCalledTimeInMilliSec leaves
     * the delta at zero.
     */
    private long calledTimeInMilliSec = 0;
    private long deltaBetweenTwoLastCalledTime = 0;
    private double currentSpeed = 1.0;
    private boolean useDefaultSpeed = true;
    private boolean canUseSnapToPath = false;
    /**
     * Reset only when an estimate finds the user not moving, not when the position changes again.
     */
    private int stuckCount = 0;
    private JSONObject availablePath;
    private MSTMap map;
    private Context context;
    PathHelper pathHelper; // path helper object

    private double clientCalculatedOffset = 0.0;
    protected static String tag= "MistDeadReckoning";

    /**
     * Example: calls with 1000 then 1500 give a delta of 500 ms, which estimate divides by 1000 to
     * get whole seconds.
     */
    public MistDeadReckoning setCalledTimeInMilliSec(long calledTimeInMilliSec) {
        if (this.calledTimeInMilliSec !=0)
            this.deltaBetweenTwoLastCalledTime = calledTimeInMilliSec - this.calledTimeInMilliSec ;
        this.calledTimeInMilliSec = calledTimeInMilliSec;
        return this;
    }

    public MistDeadReckoning setAngle(double angle) {
        this.angle = angle;
        return this;
    }

    public MistDeadReckoning setUseAngle(boolean useAngle) {
        this.useAngle = useAngle;
        return this;
    }

    public MistDeadReckoning setLinearAcc(JSONArray linearAcc) {
        this.linearAcc = linearAcc;
        return this;
    }

    /**
     * The old current position becomes the last one, so distance checks compare against it.
     */
    public MistDeadReckoning setCurrentXAndY(double currentX , double currentY) {
        this.lastX = this.currentX ;
        this.currentX = currentX;
        this.lastY = this.currentY;
        this.currentY = currentY;
        return this;
    }

    public MistDeadReckoning setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
        return this;
    }

    public MistDeadReckoning setCanUseSnapToPath(boolean canUseSnapToPath) {
        this.canUseSnapToPath = canUseSnapToPath;
        return this;
    }

    /**
     * Uses magneticFilter over every "magnetic" value when a filter is set, otherwise the last
     * element's "magnetic" if present. A missing value, an empty array without a filter, or a JSON
     * error leaves 0.0.
     */
    public MistDeadReckoning setCurrentHeading(JSONArray currentHeadingArray) {

        Double currentHeading = 0.0 ;
        try {
            if ( magneticFilter !=null )
                currentHeading = magneticFilter.filter(convertToDoubleArray(currentHeadingArray,"magnetic"));
            else  if ( currentHeadingArray.getJSONObject(currentHeadingArray.length()-1).has("magnetic"))
                currentHeading = currentHeadingArray.getJSONObject(currentHeadingArray.length()-1).getDouble("magnetic");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // -370 means "keep the previous heading". lastHeading holds the heading last set here, before
        // estimate transforms currentHeading.
        if(currentHeading == -370)
        {
            this.currentHeading = this.lastHeading;
        }
        else
        {
            this.currentHeading = currentHeading;
        }
        // This stores the raw compass value before estimate rewrites currentHeading into a
        // bearing, so a later -370 restores a raw value.
        this.lastHeading = this.currentHeading ;
        return this;
    }

    /**
     * Entries without the key are skipped, so the result can be shorter than the input or empty.
     */
    private Double[] convertToDoubleArray(JSONArray jsonArray , String key) throws JSONException {
        ArrayList<Double> result = new ArrayList<>();
        for ( int i = 0 ; i < jsonArray.length() ; i++)
            if ( jsonArray.getJSONObject(i).has(key))
                result.add(jsonArray.getJSONObject(i).getDouble(key));
        Double[] resultInDoubleArray = new Double[result.size()];
        resultInDoubleArray = result.toArray(resultInDoubleArray);
        return resultInDoubleArray;
    }


    public MistDeadReckoning setAvailablePath(JSONObject availablePath) {
        this.availablePath = availablePath;
        return this;
    }
    public MistDeadReckoning setMap(MSTMap map) {
        this.map = map;
        return this;
    }
    /**
     * A new PathHelper is built on each call; snapToPath needs it and availablePath, and otherwise
     * returns the point unchanged.
     */
    public MistDeadReckoning setContext(Context context) {
        this.context = context;
        this.pathHelper = new PathHelper(context);
        return this;
    }

    /**
     * Speed in m/s is distance over milliseconds times 1000: a 3 m by 4 m move gives 5 m, and over
     * 2500 ms that is 2.0. Speeds of 4 or more keep the previous value, but the filter still runs
     * on it.
     */
    private void estimateSpeed() {
        double dis = 0 ;
        if (deltaBetweenTwoLastCalledTime !=0) {
            dis = Math.sqrt((currentX - lastX) * (currentX - lastX) + (currentY - lastY) * (currentY - lastY));
            double speed = dis / deltaBetweenTwoLastCalledTime * 1000.0;
            if(speed < 4.0) {
                currentSpeed = speed;
            }
            if (speedFilter != null) {
                currentSpeed = speedFilter.filter(new Double[]{currentSpeed});
            }
        }
        System.out.println("Curent speed is : "+ deltaBetweenTwoLastCalledTime +  ", "+ dis + "," +currentSpeed);

    }

    public MistDeadReckoning setOffsetFilter(BaseFilter filter){
        this.offsetFilter = filter;
        return  this;
    }


    public MistDeadReckoning setMagneticFilter(BaseFilter magneticFilter){
        this.magneticFilter = magneticFilter;
        return  this;
    }

    /**
     * Expects timestamps with milliseconds and a literal trailing Z, parsed in English locale.
     */
    private Date toDate(String dateInString) throws ParseException {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        return format.parse(dateInString);
    }


    /**
     * Replays recorded rows and takes [start, stop] windows from indexedStartAndStop in order.
     * Inside a window, rows are dead-reckoned from the recorded estimate at the window start;
     * outside, the position is reset to each recorded estimate. Each row's EpRequest gets
     * "ModifiedEstimate_Dr" written into dRTestData in place.
     */
    public JSONArray executeTest(ArrayDeque<int[]> indexedStartAndStop ,JSONArray dRTestData) throws JSONException {
        JSONArray drTestResult = new JSONArray();
        JSONObject drEstimate = new JSONObject();
        // With {-1,-1}, i <= -1 never holds for any row, so every row takes the recorded estimate.
        int [] startAndStopIndex = {-1,-1};
        double currentHeading = 0.0;


        if( dRTestData != null) {
            if (indexedStartAndStop != null && !indexedStartAndStop.isEmpty()) {
                    startAndStopIndex = indexedStartAndStop.removeFirst();
            }
            for (int i = 0; i < dRTestData.length(); i++) {
                JSONObject drTestJsonObject = dRTestData.getJSONObject(i);
                JSONObject leEstimate = drTestJsonObject.getJSONObject("Estimate");
                double angle = drTestJsonObject.getDouble("Angle");
                boolean useAngle = drTestJsonObject.getBoolean("UseAngle");

                JSONObject leInput = (JSONObject) drTestJsonObject.get("LeInput");
                JSONObject epRequest = (JSONObject) leInput.get("EpRequest");
                JSONArray linearAcc = (JSONArray) epRequest.get("LinearAcc");
                JSONArray compass = new JSONArray();
                // When "Compass" is not a JSON array, the cast fails and a single -370 sample is
                // used. setCurrentHeading reads that as keeping the previous heading.
                try {
                   compass = (JSONArray) epRequest.get("Compass");
                }
                catch (ClassCastException e) {
                    compass.put(new JSONObject("{magnetic :  -370}"));
                }
                // On a parse failure the previous call time and delta stay in effect for this row.
                try {
                    Date currentDate = toDate(epRequest.getString("Date"));
                    this.setCalledTimeInMilliSec(currentDate.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                this.setLinearAcc(linearAcc);
                this.setCurrentHeading(compass);
                this.setAngle(angle);
                this.setUseAngle(useAngle);
                if (i >= startAndStopIndex[0] && i <= startAndStopIndex[1]) {

                    // Seeds dead reckoning with the recorded position at the first row of the
                    // window.
                    if(i == startAndStopIndex[0])
                    {
                        this.setCurrentXAndY(leEstimate.getDouble("X"), leEstimate.getDouble("Y"));
                    }
                    drEstimate = this.estimate();
                    JSONObject markerObject = epRequest.getJSONObject("Marker");
                    System.out.println("diffrnce : " + i + " = " + (markerObject.getDouble("StaticX") - drEstimate.getDouble("X")));
                    // Moves to the next window after the last row of the current one, so windows
                    // must be ascending and non-overlapping to all be reached.
                    if(i == startAndStopIndex[1] && !indexedStartAndStop.isEmpty()) {
                        startAndStopIndex = indexedStartAndStop.removeFirst();
                    }

                }
                else
                {
                    this.setCurrentXAndY(leEstimate.getDouble("X"), leEstimate.getDouble("Y"));
                    drEstimate = leEstimate;
                }


                JSONObject modifiedEstimateDr = new JSONObject();
                modifiedEstimateDr.put("X", drEstimate.getDouble("X"));
                modifiedEstimateDr.put("Y", drEstimate.getDouble("Y"));
                epRequest.put("ModifiedEstimate_Dr", modifiedEstimateDr);
            }
        }


        return  drTestResult;
    }





    @Deprecated
    public JSONObject execute  (JSONArray linearAccD , double headingD , double offsetD , double lastXD , double lastYD )throws JSONException {
        return new JSONObject();
    }


    /**
     * Converts currentHeading in place: 180 minus the heading, wrapped into range. A compass 90
     * stays 90, 270 becomes -90 and then 270, and 0 becomes 180. Calling estimate twice without a
     * new setCurrentHeading converts the value again.
     */
    public JSONObject estimate() throws JSONException {
        boolean isUserInMotion = false;
        long timeSinceLastEstimate = 1;
        double speed = 1.0;
        double angleWithOffset = 0.0;
        String lastLinearAcc = "";
        isUserInMotion = LocalCloud.getInstance().detectMotion(this.linearAcc);
        this.currentHeading = 180 - this.currentHeading;
        if(this.currentHeading < 0) {
            this.currentHeading = 360 + this.currentHeading;
        }

        // Example: angle 30 with heading 100 gives 30 - (90 - 100) = 40 before filtering.
        if( offsetFilter != null && this.useOffset && this.useAngle ) {
            Double offset = this.angle - (90 - this.currentHeading);
            this.deviceOffset = offsetFilter.filter(new Double[]{offset});
            System.out.println("Device Offset after filter "+this.deviceOffset);
        }
        angleWithOffset = this.currentHeading + deviceOffset;
        // Java % keeps the sign, so a negative sum stays negative; sin and cos still give the
        // right direction.
        angleWithOffset  = angleWithOffset  % 360;
        // With useDefaultSpeed, a moving step is always 1 m/s times 1 s, so one metre. Otherwise
        // time is whole seconds by integer division: 1500 ms gives 1, and under 1000 ms gives 0,
        // so the step is zero.
        if (isUserInMotion) {
            if (this.currentSpeed == 0) {
                this.currentSpeed = 1;
            }
            if (useDefaultSpeed) {
                currentSpeed = 1;
                timeSinceLastEstimate = 1;
            } else {
                timeSinceLastEstimate = (deltaBetweenTwoLastCalledTime / 1000);
            }
            if(deltaBetweenTwoLastCalledTime == 0)
                deltaBetweenTwoLastCalledTime = 1;

        }
        // A stationary user gets speed 0, which leaves the position unchanged.
        speed = isUserInMotion ? currentSpeed : 0.0;
        System.out.println("using speed "+ speed);
        // The bearing is clockwise from +Y, so sin drives X and cos drives Y, each rounded to two
        // places. At 90 degrees, speed 1 and time 1, X grows by 1.0 and cos's tiny residue rounds
        // to 0.0.
        double dREstimateX = this.currentX + (round(Math.sin(Math.toRadians(angleWithOffset)), 2) * speed * (timeSinceLastEstimate));
        double dREstimateY = this.currentY + (round(Math.cos(Math.toRadians(angleWithOffset)), 2) * speed * (timeSinceLastEstimate));
        // Any snapping failure is printed, and the unsnapped point is kept.
        if (canUseSnapToPath) {
            try {
                JSONObject snapToPathEstimate = snapToPath(dREstimateX, dREstimateY, speed, timeSinceLastEstimate);
                dREstimateX = snapToPathEstimate.getDouble("X");
                dREstimateY = snapToPathEstimate.getDouble("Y");
            }
            catch(Exception e) {
                System.out.println(e);
            }
        }
        JSONObject drEstimate = new JSONObject();
        // This runs before last and current are updated, so it compares the positions from the
        // previous step, not the new estimate.
        handleStuckSituation(isUserInMotion);

        // The new estimate becomes the start point for the next call and for estimateSpeed.
        this.lastX = this.currentX;
        this.lastY = this.currentY;
        this.currentX = dREstimateX;
        this.currentY = dREstimateY;
        drEstimate.put("X", dREstimateX);
        drEstimate.put("Y", dREstimateY);
        drEstimate.put("presentAngle", angleWithOffset);
        drEstimate.put("presentSpeed", speed);
        drEstimate.put("presentMotion", isUserInMotion);
        drEstimate.put("lastLinearAcc", lastLinearAcc);
        drEstimate.put("currentHeading",this.currentHeading);

        return drEstimate;
    }


    /* counts estimates in which the user is in motion but the position did not change */
    private void handleStuckSituation(boolean isUserInMotion){
        double distance = Utility.distanceBetweenTwoPoints(lastX, lastY, currentX, currentY);
        if (isUserInMotion) {
            if (distance == 0) {
                this.stuckCount++;
            }
            if(this.stuckCount  > 2) {

            }
        } else {
            stuckCount = 0;
        }
    }

    /**
     * Reloads wayfinding data on every call and takes a path for the estimate and heading. It
     * redoes the step from currentX/Y along that path's bearing, scales metres by the map's getPpm
     * factor, and snaps within 5 metres among the show paths. The snapped point is scaled back to
     * metres.
     */
    private JSONObject snapToPath(double dREstimateXInMeters, double dREstimateYInMeters , double speed , long timeSinceLastEstimate) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("X",dREstimateXInMeters);
        result.put("Y", dREstimateYInMeters);

        if(this.pathHelper != null && this.availablePath != null) {
            this.pathHelper.loadWayfindingData(this.availablePath);
            MSTWayfinder mstWayfinder = this.pathHelper.getWayfinder();
            ArrayList<MSTPath> pathList = mstWayfinder.getShowPathList(this.pathHelper.getNodes(), 1.0, 1.0, this.map);
            MSTPoint drEstimatedLocation = new MSTPoint(dREstimateXInMeters, dREstimateYInMeters);
            String startingName = mstWayfinder.getNearestPositionName(drEstimatedLocation, map);
            MSTPath snappedPath = mstWayfinder.getNearestPathInclinedToAngle(this.map, (float)dREstimateXInMeters, (float)dREstimateYInMeters, this.currentHeading, 2.0);
            double snappedAngle = mstWayfinder.getAngleFromTwoPoints(snappedPath.getStartingPoint(), snappedPath.getEndPoint());
            dREstimateXInMeters = this.currentX + (round(Math.sin(Math.toRadians(snappedAngle)), 2) * speed * (timeSinceLastEstimate));
            dREstimateYInMeters = this.currentY + (round(Math.cos(Math.toRadians(snappedAngle)), 2) * speed * (timeSinceLastEstimate));
            drEstimatedLocation = new MSTPoint(dREstimateXInMeters, dREstimateYInMeters);
            MSTWayfinder.SnapToPathResult snapToPathResult = mstWayfinder.getSnapPathPosition((float)(drEstimatedLocation.getX() * this.map.getPpm()), (float)(drEstimatedLocation.getY() * this.map.getPpm()), pathList, startingName, 5.0 * this.map.getPpm());
            MSTPoint nearestPoint = snapToPathResult.snappedPoint;
            MSTPoint nearestPointInMeters = new MSTPoint(nearestPoint.getX() / this.map.getPpm(), nearestPoint.getY() / this.map.getPpm());
            result.put("X", nearestPointInMeters.getX());
            result.put("Y", nearestPointInMeters.getY());
        }
        return result;
    }

    /**
     * The sign of the X movement since lastX, or of the Y movement when X is unchanged, picks the
     * path orientation. The smallest bearing among paths touching startingName is returned, and
     * 500.0 if none are usable.
     */
    private double getAngleBasedUponPaths(String startingName , ArrayList<MSTPath> pathList , MSTPoint currentPoint) {
        double direction = currentPoint.getX() - this.lastX; // plus -> right , minus = left
        if(direction == 0) {
            direction = currentPoint.getY() - this.lastY;
        }
        double pathAngle = 0.0;
        double minPathAngle = 500.0;
        ArrayList<MSTPath> paths = getPathStartingAndEndWith(startingName, pathList);
        for (MSTPath path : paths) {
            if(path == null || path != null && (path.getEndPoint() == null || path.getStartingPoint() == null)) {
                continue;
            }
            pathAngle = 0.0;
            if(direction > 0.0) {
                pathAngle = getAngleFromTwoPoints(path.getStartingPoint(), path.getEndPoint());
            }
            else {
                pathAngle = getAngleFromTwoPoints(path.getEndPoint(), path.getStartingPoint());
            }
            if(pathAngle < minPathAngle) {
                minPathAngle = pathAngle;
            }
        }
        System.out.println("D% pathAngle "+ minPathAngle);
        return minPathAngle;
    }

    /**
     * A path matches when either end's name equals nodeName; nodeName must not be null.
     */
    private ArrayList<MSTPath> getPathStartingAndEndWith(String nodeName , ArrayList<MSTPath> pathList) {
        ArrayList<MSTPath> result = new ArrayList<>();
        for(MSTPath path : pathList) {
            if(nodeName.equals(path.getStartingEdgeName()) || nodeName.equals(path.getEndEdgeName())) {
                result.add(path);
            }
        }
        return  result;
    }



    /**
     * Gives a bearing clockwise from +Y in [0, 360). (0,0) to (0,1) gives 90 - 90 = 0; to (-1,0)
     * gives 90 - 180 = -90, which wraps to 270.
     */
    private double getAngleFromTwoPoints(MSTPoint startPoint , MSTPoint endPoint) {
        double result = (90 - Math.toDegrees(Math.atan2(endPoint.getY() - startPoint.getY(), endPoint.getX() -startPoint.getX())));
        if(result < 0 ) {
            result = 360+result;
        }
        return result;
    }

    /**
     * Math.round rounds half up: 0.7071 at two places becomes 70.71, then 71, then 0.71. Negative
     * places are rejected.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

}
