package com.skt.apra;

import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One schedule window of a rule, read from a JSON object or a stored row, with both bounds
 * in epoch milliseconds.
 */
public class BackgroundSchedule {

    int ruleId;
    long fromTime;
    long toTime;
    String cron;
    int duration;

    int rowId;

    public BackgroundSchedule(int ruleId, JSONObject bgScheduleJson) throws ParseException, JSONException {
        this.ruleId = ruleId;
        // Bounds go through the shared ScheduleDao format. A missing key throws JSONException and
        // an unparsable date throws ParseException.
        fromTime = ScheduleDao.dateFormat.parse(bgScheduleJson.getString("from")).getTime();
        toTime = ScheduleDao.dateFormat.parse(bgScheduleJson.getString("to")).getTime();
        cron = bgScheduleJson.getString("cron").trim();
        duration = bgScheduleJson.getInt("drt");
    }

    public BackgroundSchedule(Cursor cursor) {
        // Column order must match the stored row: id, rule id, from, to, cron, duration.
        rowId = cursor.getInt(0);
        ruleId = cursor.getInt(1);
        fromTime = cursor.getLong(2);
        toTime = cursor.getLong(3);
        cron = cursor.getString(4);
        duration = cursor.getInt(5);
    }

    @Override
    public String toString() {
        return "from = " + (new Date(fromTime)).toString() +  ", to = " + (new Date(toTime)).toString() + ", cron = " + cron + ", duration = " + duration;
    }
}
