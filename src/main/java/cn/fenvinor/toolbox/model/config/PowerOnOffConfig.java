/*
 * Holds the power schedule in memory and round-trips it through one XML file. saveToFile writes a
 * PowerOnOffConfig root carrying the mode, then the daily pairs as direct OnOff children, then
 * seven Day elements in KEYS order with their flags and OnOff pairs. loadFromFile rebuilds the
 * same structure, telling daily pairs from weekday pairs by whether an OnOff sits inside a Day.
 * The data for both modes is kept and saved whatever the mode. The loaded flag is changed only
 * through setLoaded.
 */
package cn.fenvinor.toolbox.model.config;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Timed power on/off: mode 0 off, 1 every day (getOnOffTimes), 2 every week (getOnOffByWeek).
 * Saved as PowerOnOffConfig.xml. The getters never return null.
 */
public class PowerOnOffConfig {
    private static final String TAG_CONFIG = "PowerOnOffConfig";
    private static final String TAG_DAY = "Day";
    private static final String TAG_ON_OFF = "OnOff";
    private static final String ATTR_MODE = "mode";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_ALL_DAY_ON = "allDayOn";
    private static final String ATTR_ALL_DAY_OFF = "allDayOff";
    private static final String ATTR_ON = "on";
    private static final String ATTR_OFF = "off";

    private int mode;
    private List<OnOffTime> onOffTimes = new ArrayList<>();
    private OnOffByWeek onOffByWeek = new OnOffByWeek();
    private boolean loaded;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<OnOffTime> getOnOffTimes() {
        return onOffTimes;
    }

    public void setOnOffTimes(List<OnOffTime> onOffTimes) {
        this.onOffTimes = onOffTimes != null ? onOffTimes : new ArrayList<>();
    }

    public OnOffByWeek getOnOffByWeek() {
        return onOffByWeek;
    }

    public void setOnOffByWeek(OnOffByWeek onOffByWeek) {
        this.onOffByWeek = onOffByWeek != null ? onOffByWeek : new OnOffByWeek();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Writes the mode, the daily pairs and each weekday's plan.
     */
    public boolean saveToFile(File file) {
        // Truncates any existing file; on failure the file may be left partly written and false is
        // returned.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, TAG_CONFIG);
            serializer.attribute(null, ATTR_MODE, Integer.toString(mode));
            writeOnOffTimes(serializer, onOffTimes);
            for (String key : OnOffByWeek.KEYS) {
                OnOffTimeOfDay day = onOffByWeek.getDayOfWeek(key);
                serializer.startTag(null, TAG_DAY);
                serializer.attribute(null, ATTR_NAME, key);
                serializer.attribute(null, ATTR_ALL_DAY_ON, Boolean.toString(day.isAllDayOn()));
                serializer.attribute(null, ATTR_ALL_DAY_OFF, Boolean.toString(day.isAllDayOff()));
                writeOnOffTimes(serializer, day.getOnOffTimes());
                serializer.endTag(null, TAG_DAY);
            }
            serializer.endTag(null, TAG_CONFIG);
            serializer.endDocument();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads what saveToFile wrote; false when the file is missing or cannot be parsed.
     */
    public boolean loadFromFile(File file) {
        // A missing file leaves every field as it was.
        if (!file.exists()) return false;
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            // The daily list and weekly plan are built in locals and swapped in only at the end,
            // so a failed parse keeps the previous ones. The mode, though, is set as soon as the
            // root tag is read.
            List<OnOffTime> times = new ArrayList<>();
            OnOffByWeek week = new OnOffByWeek();
            OnOffTimeOfDay day = null;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case TAG_CONFIG:
                            // A missing or non-numeric mode throws, and the load returns false.
                            mode = Integer.parseInt(parser.getAttributeValue(null, ATTR_MODE));
                            break;
                        case TAG_DAY:
                            // Unknown or missing names map to Sunday: indexOf gives -1, and -1 +
                            // Calendar.MONDAY is Calendar.SUNDAY. By contrast, "Tues" gives 1 + 2,
                            // which is Calendar.TUESDAY.
                            day = week.getDayOfWeek(parser.getAttributeValue(null, ATTR_NAME));
                            // A missing flag parses as false.
                            day.setAllDayOn(Boolean.parseBoolean(parser.getAttributeValue(null, ATTR_ALL_DAY_ON)));
                            day.setAllDayOff(Boolean.parseBoolean(parser.getAttributeValue(null, ATTR_ALL_DAY_OFF)));
                            break;
                        case TAG_ON_OFF:
                            // Pairs inside a Day belong to that day, and those directly under the
                            // root go to the daily list; a missing on or off attribute fails the
                            // whole load.
                            OnOffTime time = new OnOffTime(Integer.parseInt(parser.getAttributeValue(null, ATTR_ON)),
                                    Integer.parseInt(parser.getAttributeValue(null, ATTR_OFF)));
                            (day != null ? day.getOnOffTimes() : times).add(time);
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG && TAG_DAY.equals(parser.getName())) {
                    // Clearing day routes any later root-level OnOff back to the daily list.
                    day = null;
                }
            }
            onOffTimes = times;
            onOffByWeek = week;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each pair becomes an empty OnOff element with on and off in seconds of the day.
     */
    private static void writeOnOffTimes(XmlSerializer serializer, List<OnOffTime> times) throws java.io.IOException {
        for (OnOffTime time : times) {
            serializer.startTag(null, TAG_ON_OFF);
            serializer.attribute(null, ATTR_ON, Integer.toString(time.getOn()));
            serializer.attribute(null, ATTR_OFF, Integer.toString(time.getOff()));
            serializer.endTag(null, TAG_ON_OFF);
        }
    }
}
