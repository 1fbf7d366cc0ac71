/*
 * Looks up one named value in an XML resource of this app and returns it as a Float, an Integer or
 * a platform interpolator. Each getParam call resolves the file by name and then scans it from the
 * start. The first param element whose group, property and name all match is the one used, and its
 * value is then converted. Nothing is cached, so every call parses the file again.
 */
package animparams;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.animation.AnimationUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reader of the UI kit's animation parameter files: res/xml/NAME.xml holding
 * {@code <param group="" property="" name="" value=""/>} elements (value of an interpolator: its resource name).
 */
public class AnimParamReader {
    public enum ParamType {
        TYPE_FLOAT, TYPE_INT, TYPE_INTERPOLATOR
    }

    private final Context context;
    private final String fileName;

    public AnimParamReader(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public Object getParam(String group, String property, String name, ParamType type) throws AnimParamException {
        // getIdentifier gives 0 when the package has no xml resource of that name, so that case
        // gets its own message before any parsing.
        int xmlId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
        if (xmlId == 0) {
            throw new AnimParamException("no parameter file " + fileName);
        }
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Attributes are read with no namespace. A missing attribute reads as null, and
                // equals(null) is false, so that element is skipped.
                if (event == XmlPullParser.START_TAG && "param".equals(parser.getName())
                        && group.equals(parser.getAttributeValue(null, "group"))
                        && property.equals(parser.getAttributeValue(null, "property"))
                        && name.equals(parser.getAttributeValue(null, "name"))) {
                    return convert(parser.getAttributeValue(null, "value"), type);
                }
            }
        } catch (Exception e) {
            // Any failure inside the try is rewrapped with only its message, not as a cause. This
            // covers XML errors, a null or unparsable value, and a null group, property or name.
            throw new AnimParamException(fileName + ": " + e.getMessage());
        }
        // Reached only after the whole document was scanned with no match.
        throw new AnimParamException("no parameter " + group + "/" + property + "/" + name);
    }

    private Object convert(String value, ParamType type) {
        switch (type) {
            case TYPE_FLOAT:
                return Float.parseFloat(value);
            case TYPE_INT:
                return Integer.parseInt(value);
            default:
                // The name is looked up in the "android" package, so it must name a platform
                // interpolator such as "linear".
                return AnimationUtils.loadInterpolator(context,
                        context.getResources().getIdentifier(value, "interpolator", "android"));
        }
    }
}
