/*
 * Saves and loads a list of CameraConfig objects as XML in one fixed file, hd_camera_config.xml
 * under hddata. writeToXml emits a CameraCfgLists root holding one empty CameraCfg element per
 * config, with its fields as attributes, and readFromXml walks the same file with a pull parser to
 * rebuild the list. The rotation fields are stored in degrees but held in CameraConfig as quarter
 * turns, so the writer multiplies by 90 and the reader divides by 90. Both methods print errors
 * instead of passing them on.
 */
package cn.fenvinor.toolbox.util;

import android.util.Xml;

import cn.fenvinor.toolbox.model.CameraConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CameraConfigXmlUtils {

    private final static File file = new File("hddata", "hd_camera_config.xml");

    private static final String CAMERA_CFG_LIST = "CameraCfgLists";
    private static final String CAMERA_CFG_ITEM = "CameraCfg";
    private static final String CAMERA_CFG_ITEM_ID = "cameraId";
    private static final String CAMERA_CFG_ITEM_DEGREE = "degree";
    private static final String CAMERA_CFG_ITEM_FACING = "facing";
    private static final String CAMERA_CFG_ITEM_JPEG_ORIENTATION = "jpegOrientation";
    private static final String CAMERA_CFG_ITEM_MIRROR = "mirror";

    /**
     * Overwrites the file with the given list; an empty list gives a root element holding just a
     * newline. Errors are printed, not returned, so a caller can't tell that a write failed, and
     * sync runs either way.
     */
    public static void writeToXml(ArrayList<CameraConfig> cameraConfigs) {

        try {

            if (!file.exists()) {
                // A missing file is created as root and given mode 666 so that this process can
                // then open it with FileOutputStream.
                CommandLine.executeSu("touch " + file.getAbsolutePath(), "chmod 666 " + file.getAbsolutePath());
            }
            XmlSerializer serializer = Xml.newSerializer();
            FileOutputStream fos = new FileOutputStream(file);
            // startDocument is never called, so the output has no XML declaration; endDocument
            // below closes open tags and flushes before the stream is closed.
            serializer.setOutput(fos, "utf-8");
            serializer.startTag(null, CAMERA_CFG_LIST);
            serializer.text("\n");
            for (CameraConfig config : cameraConfigs) {
                serializer.startTag(null, CAMERA_CFG_ITEM);
                serializer.attribute(null, CAMERA_CFG_ITEM_ID, Integer.toString(config.getCameraId()));
                // Degree is held as a quarter-turn count, so a value of 3 is written as '270';
                // jpegOrientation is stored the same way.
                serializer.attribute(null, CAMERA_CFG_ITEM_DEGREE, Integer.toString(config.getDegree() * 90));
                serializer.attribute(null, CAMERA_CFG_ITEM_FACING, Integer.toString(config.getFacing()));
                serializer.attribute(null, CAMERA_CFG_ITEM_JPEG_ORIENTATION, Integer.toString(config.getJpegOrientation() * 90));
                serializer.attribute(null, CAMERA_CFG_ITEM_MIRROR, Boolean.toString(config.isMirror()));
                serializer.endTag(null, CAMERA_CFG_ITEM);
                // The newline text only puts each item on its own line; readFromXml ignores text
                // events.
                serializer.text("\n");
            }
            serializer.endTag(null, CAMERA_CFG_LIST);
            serializer.endDocument();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommandLine.executeSu("sync");
    }

    /**
     * Returns the configs in file order, or an empty list when the file is missing; a parse error
     * or a non-numeric attribute stops the walk and returns the configs collected so far.
     */
    public static List<CameraConfig> readFromXml() {

        ArrayList<CameraConfig> cameraConfigs = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            CameraConfig cameraConfig = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Every start tag other than the root begins a new config, whatever its
                        // name; unknown attributes are ignored, and missing ones keep the values a
                        // new CameraConfig starts with.
                        if (!parser.getName().equals(CAMERA_CFG_LIST)) {
                            cameraConfig = new CameraConfig();
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                switch (attributeName) {
                                    case CAMERA_CFG_ITEM_ID:
                                        cameraConfig.setCameraId(Integer.parseInt(parser.getAttributeValue(i)));
                                        break;

                                    case CAMERA_CFG_ITEM_DEGREE:
                                        // Integer division turns '270' back into 3, and a value
                                        // that isn't a multiple of 90, such as '100', truncates to
                                        // 1.
                                        cameraConfig.setDegree(Integer.parseInt(parser.getAttributeValue(i)) / 90);
                                        break;

                                    case CAMERA_CFG_ITEM_FACING:
                                        cameraConfig.setFacing(Integer.parseInt(parser.getAttributeValue(i)));
                                        break;

                                    case CAMERA_CFG_ITEM_JPEG_ORIENTATION:
                                        cameraConfig.setJpegOrientation(Integer.parseInt(parser.getAttributeValue(i)) / 90);
                                        break;

                                    case CAMERA_CFG_ITEM_MIRROR:
                                        cameraConfig.setMirror(Boolean.parseBoolean(parser.getAttributeValue(i)));
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // The config is added at its end tag; clearing the reference keeps a later
                        // end tag from adding it twice.
                        if (!parser.getName().equals(CAMERA_CFG_LIST)) {
                            if (cameraConfig != null) {
                                cameraConfigs.add(cameraConfig);
                                cameraConfig = null;
                            }
                        }
                        break;

                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraConfigs;
    }

}
