/*
 * Converts printer label layouts between property-list files and the PrinterParameter and
 * UnitEntity model. parseParameterFile reads a file into a PrinterParameter made of three parts:
 * an OptionalCommandEntity holding size, copies and edit mode, a type string, and a list of units
 * that it builds by dispatching on each unit's "name". The two save methods run the reverse
 * mapping with the same keys and differ only in where the file is written. The create methods
 * build default parameters and new units for the editor, and SettingDao supplies the stored width,
 * length and copy count used for defaults and for a missing Copies entry. Saving a PICTURE unit
 * moves its image file and rewrites the unit's path, so saving also changes the in-memory model.
 */
package utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import db.SettingDao;
import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;

import org.xml.sax.SAXException;

public class PrinterParameterUtils {

    private static final String TAG = PrinterParameterUtils.class.getSimpleName();
    /**
     * Key of the unit array in the root dictionary. The slash is part of one top-level key, not a
     * nested path, because the string is passed whole to objectForKey and put.
     */
    private static final String UNIT = "Icons/Unit";
    /**
     * Top-level key of the dictionary that holds the Size and Copies sub-dictionaries.
     */
    private static final String OPTIONAL_COMMAND = "OptionalCommand";
    /**
     * Top-level key of the printer type string. Both readTypeFromFile and parseParameterFile read
     * it, and the save methods write it from PrinterParameter.getType().
     */
    private static final String TYPE = "Type";


    /**
     * 读取XML中的类型， 是esc还是tsc
     */
    public static String readTypeFromFile(String filePath) throws PropertyListFormatException, IOException, ParseException,
            ParserConfigurationException, SAXException {
        // The root of the plist must be a dictionary, or this cast throws ClassCastException. A
        // missing or unreadable file surfaces as one of the declared checked exceptions.
        NSDictionary doc = (NSDictionary) PropertyListParser.parse(new File(filePath));
        // A file without a Type key yields null here, and toString then throws
        // NullPointerException. For files written by the save methods, the value is whatever
        // getType() held, for example "ESC" from createDefaultParameter.
        NSObject type = doc.objectForKey(TYPE);
        return type.toString();
    }

    /**
     * 创建一个默认的参数信息（设置模板）
     */
    public static OptionalCommandEntity createDefaultOptionalCommand(Context context) {
        // Builds a fresh entity on each call. Edit mode is not set here, so it keeps
        // OptionalCommandEntity's initial value, and the save methods later write that value as
        // editmode.
        OptionalCommandEntity optionalCommandEntity = new OptionalCommandEntity();
        OptionalCommandEntity.Cashdrawer cashdrawer = new OptionalCommandEntity.Cashdrawer();
        cashdrawer.setParameter("OFF");
        cashdrawer.setT1(255);
        cashdrawer.setT2(255);
        cashdrawer.setM(0);
        //纸张大小
        int paperWidth = SettingDao.getWidth(context);
        int paperHeight = SettingDao.getLength(context);
        // Width and length come from the stored settings and are kept as strings, the form the
        // save methods put into Size. Unlike parseParameterFile, this method applies no upper
        // limit of 12 to the width.
        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        size.setWidth(String.valueOf(paperWidth));
        size.setHeight(String.valueOf(paperHeight));
        //打印份数
        int copy = SettingDao.getCopy(context);
        OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
        // The copy count becomes a string, for example 2 gives "2". That matches the Copies/n
        // string that parseParameterFile casts to NSString when reading it back.
        copies.setN(copy + "");
        optionalCommandEntity.setSize(size);
        optionalCommandEntity.setCopies(copies);
        return optionalCommandEntity;
    }


    /**
     * 从本地路径中读取数据,并解析参数文件
     */
    public static PrinterParameter parseParameterFile(Context context, String filePath) throws PropertyListFormatException,
            IOException, ParseException, ParserConfigurationException, SAXException {

        // Returns null if any unit has a name this method does not handle; otherwise it returns a
        // parameter with type, option block and the full unit list. Required keys are not
        // defaulted: when one is missing or has the wrong plist type, the method throws
        // NullPointerException or ClassCastException.
        PrinterParameter printParameter = new PrinterParameter();
        File file = new File(filePath);
        // The root must be a dictionary. A missing file fails with an IOException from the stream,
        // and malformed content fails with one of the declared parser exceptions.
        NSDictionary doc = (NSDictionary) PropertyListParser.parse(new FileInputStream(file));
        //OptionalCommand
        OptionalCommandEntity optionalCommandEntity = new OptionalCommandEntity();

        //新建
        NSDictionary optionCommand = (NSDictionary) doc.objectForKey(OPTIONAL_COMMAND);
        // OptionalCommand and its Size dictionary are both required, so a file lacking either
        // throws NullPointerException here or on the next line. Copies, by contrast, is optional.
        NSDictionary size = (NSDictionary) optionCommand.objectForKey("Size");
        NSObject width = size.objectForKey("width");
        OptionalCommandEntity.Size tempsize = new OptionalCommandEntity.Size();
        // A stored width is kept only when it parses to an integer no greater than 12; a larger
        // width or a missing one becomes "12". For example, "8" stays "8" and "40" becomes "12". A
        // non-integer width such as "8.5" throws NumberFormatException from parseInt, and a
        // negative width passes the check unchanged.
        String realWidth = "12";
        if (width != null) {
            if (Integer.parseInt(width.toString()) <= 12) {
                realWidth = width.toString();
            }
        }
        tempsize.setWidth(width == null ? "12" : realWidth);
        // Height is copied as-is with no limit. When it is missing, the Size object keeps whatever
        // value it starts with.
        NSObject sizeHeight = size.objectForKey("height");
        if (sizeHeight != null) {
            tempsize.setHeight(sizeHeight.toString());
        }
        optionalCommandEntity.setSize(tempsize);
        // Copies and its n entry are both optional. n must be a plist string, as the save methods
        // write it, or the cast throws ClassCastException. When either is missing the entity gets
        // no Copies object, and a later save falls back to SettingDao.getCopy.
        NSDictionary copies = (NSDictionary) optionCommand.objectForKey("Copies");
        if (copies != null) {
            NSString n = (NSString) copies.objectForKey("n");
            if (n != null) {
                OptionalCommandEntity.Copies tempcopies = new OptionalCommandEntity.Copies();
                tempcopies.setN(n.toString());
                optionalCommandEntity.setCopies(tempcopies);
            }
        }
        //把新建的参数信息赋值给printParameter
        printParameter.setOptionalCommand(optionalCommandEntity);
        //得到xml 的type
        NSString typeNode = (NSString) doc.objectForKey(TYPE);
        // Type must be present and must be a plist string: the cast fails on a number, and
        // toString fails on a missing key.
        String printMode = typeNode.toString();
        printParameter.setType(printMode);
        //得到xml editmode
        // "editmode" is required and must be an integer. The save methods always write it.
        int editmode = Integer.parseInt(doc.objectForKey("editmode").toString());
        // setEditMode is reached through getOptionalCommand(), so setOptionalCommand above must
        // already have run or this line throws NullPointerException.
        printParameter.getOptionalCommand().setEditMode(editmode);
        //UNIT
        List<UnitEntity> unitEntities = new ArrayList<>();
        // The units live under the key "Icons/Unit", the same constant the save methods use. A file
        // without that key throws a NullPointerException at the loop.
        NSArray units = (NSArray) doc.objectForKey(UNIT);
        // Units are read and appended in file order. Index i here therefore matches the index the
        // save methods used, which also numbers the renamed picture files.
        for (int i = 0; i < units.count(); i++) {
            UnitEntity unit = new UnitEntity();
            NSDictionary aunit = (NSDictionary) units.objectAtIndex(i);
            // Every unit needs a name; a missing name throws NullPointerException at setName. x
            // and y are optional at this generic step and are parsed from their text form, for
            // example a plist integer 35 gives "35" and then 35.
            NSObject name = aunit.objectForKey("name");
            NSObject x = aunit.objectForKey("x");
            NSObject y = aunit.objectForKey("y");
            unit.setName(name.toString());
            if (x != null) {
                unit.setX(Integer.valueOf(x.toString()));
            }
            if (y != null) {
                unit.setY(Integer.valueOf(y.toString()));
            }
            // Dispatch compares the stored object with a new NSString. The name must therefore be
            // a plist string that exactly matches, case included, one of the eight handled names.
            if (name.equals(new NSString("TEXT"))) {
                // For TEXT only content is required, and a missing key among the others leaves
                // that field untouched. Key casing is mixed, as in "doubleheight" and "feedlines"
                // versus "fontSize" and "lineSpacing", and it matches what the save methods write.
                NSObject content = aunit.objectForKey("content");
                NSObject font = aunit.objectForKey("font");
                NSObject fontStyle = aunit.objectForKey("fontStyle");
                NSObject fontType = aunit.objectForKey("fontType");
                NSObject emphasized = aunit.objectForKey("emphasized");
                NSObject doubleHeight = aunit.objectForKey("doubleheight");
                NSObject doubleWidth = aunit.objectForKey("doublewidth");
                NSObject underLine = aunit.objectForKey("underline");
                NSObject rotation90 = aunit.objectForKey("rotation90");
                NSObject strike = aunit.objectForKey("strike");
                NSObject upsizedown = aunit.objectForKey("upsizedown");
                NSObject feedLines = aunit.objectForKey("feedlines");
                NSObject viewWidth = aunit.objectForKey("viewWidth");
                NSObject viewHeight = aunit.objectForKey("viewHeight");
                NSObject degree = aunit.objectForKey("degree");
                NSObject fontSize = aunit.objectForKey("fontSize");
                NSObject scaleX = aunit.objectForKey("scaleX");
                NSObject scaleY = aunit.objectForKey("scaleY");
                NSObject column = aunit.objectForKey("column");
                NSObject lineSpacing = aunit.objectForKey("lineSpacing");
                unit.setContent(content.toString());
                if (fontStyle != null) {
                    // Numeric keys go through toJavaObject().toString(), so a plist integer and a
                    // plist string of digits both reach Integer.valueOf as decimal text. A plist
                    // real such as 2.0 would become "2.0" and throw NumberFormatException.
                    unit.setFontStyle(Integer.valueOf(fontStyle.toJavaObject().toString()));
                }
                if (fontType != null) {
                    unit.setFontType(fontType.toJavaObject().toString());
                }
                if (font != null) {
                    unit.setFont(font.toString());
                }
                if (emphasized != null) {
                    // The style flags emphasized, double height, double width, underline,
                    // rotation90, strike and upside-down are kept as the stored strings, with no
                    // conversion to boolean.
                    unit.setEmphasized(emphasized.toString());
                }
                if (doubleHeight != null) {
                    unit.setDoubleHeight(doubleHeight.toString());
                }
                if (doubleWidth != null) {
                    unit.setDoubleWidth(doubleWidth.toString());
                }
                if (underLine != null) {
                    unit.setUnderLine(underLine.toString());
                }
                if (rotation90 != null) {
                    unit.setRotation90(rotation90.toString());
                }
                if (strike != null) {
                    unit.setStrike(strike.toString());
                }
                if (upsizedown != null) {
                    unit.setUpsizedown(upsizedown.toString());
                }
                if (feedLines != null) {
                    // feedlines uses toString() directly rather than toJavaObject(); for plist
                    // integers both give the same digits.
                    unit.setFeedlines(Integer.valueOf(feedLines.toString()));
                }
                if (viewWidth != null) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (viewHeight != null) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (degree != null) {
                    // Degree and the scale factors are parsed as floats, so both "90" and "90.0"
                    // are accepted.
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (fontSize != null) {
                    unit.setFontSize(Integer.valueOf(fontSize.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    unit.setScaleX(Float.parseFloat(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.parseFloat(scaleY.toJavaObject().toString()));
                }
                if (column != null) {
                    unit.setColumn(Integer.valueOf(column.toJavaObject().toString()));
                }
                if (lineSpacing != null) {
                    unit.setLineSpacing(Integer.valueOf(lineSpacing.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("LINEMARK"))) {
                // All four LINEMARK keys are required. Its size key is the lower-case "fontsize",
                // unlike TEXT's "fontSize", and the save methods use the same spelling for each
                // type, so renaming either key means changing both sides.
                NSObject content = aunit.objectForKey("content");
                NSObject length = aunit.objectForKey("length");
                NSObject linemode = aunit.objectForKey("linemode");
                NSObject fontSize = aunit.objectForKey("fontsize");
                unit.setContent(content.toString());
                unit.setLength(Integer.valueOf(length.toJavaObject().toString()));
                unit.setLinemode(Integer.valueOf(linemode.toJavaObject().toString()));
                unit.setFontSize(Integer.valueOf(fontSize.toJavaObject().toString()));
            } else if (name.equals(new NSString("BARCODE"))) {
                // Bar width and height are parsed from toString(). The narrow bar width and
                // rotation that createBarcodeUnit sets are neither read here nor written on save,
                // so they do not survive a save and reload.
                NSObject code = aunit.objectForKey("code");
                NSObject codeType = aunit.objectForKey("code-type");
                NSObject humanRead = aunit.objectForKey("human-readable");
                NSObject topText = aunit.objectForKey("toptext");
                NSObject bottomText = aunit.objectForKey("bottomtext");
                NSObject wide = aunit.objectForKey("wide");
                NSObject height = aunit.objectForKey("height");
                NSObject viewWidth = aunit.objectForKey("viewWidth");
                NSObject viewHeight = aunit.objectForKey("viewHeight");
                NSObject degree = aunit.objectForKey("degree");
                NSObject scaleX = aunit.objectForKey("scaleX");
                NSObject scaleY = aunit.objectForKey("scaleY");
                NSObject showContent = aunit.objectForKey("showContent");
                // For BARCODE, "code", "code-type", "human-readable", "wide", "height", "x" and
                // "y" are all required. The coordinates are set again here, so a barcode without
                // x or y fails even though the generic step above allows them to be missing.
                unit.setCode(code.toString());
                unit.setCodeType(codeType.toString());
                unit.setHumanReadable(Integer.valueOf(humanRead.toString()));
                if (topText != null) {
                    unit.setTopText(topText.toString());
                }
                if (bottomText != null) {
                    unit.setBottomText(bottomText.toString());
                }
                if (viewWidth != null) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (viewHeight != null) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (degree != null) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (showContent != null) {
                    // Boolean.parseBoolean reads any text other than "true" (ignoring case) as
                    // false. The save methods always write showContent as a plist boolean, whose
                    // Java form prints as "true" or "false".
                    unit.setShowContent(Boolean.parseBoolean(showContent.toJavaObject().toString()));
                }
                unit.setWide(Integer.valueOf(wide.toString()));
                unit.setHeight(Integer.valueOf(height.toString()));
                unit.setX(Integer.valueOf(x.toString()));
                unit.setY(Integer.valueOf(y.toString()));
            } else if (name.equals(new NSString("QRCODE"))) {

                // A QR code keeps its data in either code or content, depending on the printer
                // type createQrCodeUnit was given. Both are optional here and both are written
                // back on save. Of the QR keys, only height is required, at the end of this
                // branch.
                NSObject cellWidth = aunit.objectForKey("cellwidth");
                NSObject topText = aunit.objectForKey("toptext");
                NSObject bottomText = aunit.objectForKey("bottomtext");
                NSObject code = aunit.objectForKey("code");
                NSObject height = aunit.objectForKey("height");
                NSObject viewWidth = aunit.objectForKey("viewWidth");
                NSObject viewHeight = aunit.objectForKey("viewHeight");
                NSObject degree = aunit.objectForKey("degree");
                NSObject scaleX = aunit.objectForKey("scaleX");
                NSObject scaleY = aunit.objectForKey("scaleY");
                // When no cell width is stored, QR codes use a cell width of 4.
                if (cellWidth != null) {
                    unit.setCellWidth(Integer.valueOf(cellWidth.toString()));
                } else {
                    //未指定时使用默认单元宽度
                    unit.setCellWidth(4);
                }
                if (code != null) {
                    unit.setCode(code.toString());
                }
                if (aunit.objectForKey("content") != null) {
                    unit.setContent(aunit.objectForKey("content").toString());
                }
                if (topText != null) {
                    unit.setTopText(topText.toString());

                }
                if (bottomText != null) {
                    unit.setBottomText(bottomText.toString());
                }
                if (viewWidth != null) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (viewHeight != null) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (degree != null) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                // height is required for QRCODE. createQrCodeUnit never sets it, so a new QR unit
                // is saved with whatever height UnitEntity starts with.
                unit.setHeight(Integer.valueOf(height.toString()));
            } else if (name.equals(new NSString("PICTURE"))) {
                // path is required for PICTURE, and a missing key throws NullPointerException. The
                // path is used as stored, with no check that the file exists.
                unit.setPath(aunit.objectForKey("path").toString());
                NSObject viewWidth = aunit.objectForKey("viewWidth");
                NSObject viewHeight = aunit.objectForKey("viewHeight");
                NSObject scaleX = aunit.objectForKey("scaleX");
                NSObject scaleY = aunit.objectForKey("scaleY");
                NSObject degree = aunit.objectForKey("degree");
                if (viewWidth != null) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (viewHeight != null) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (degree != null) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("RESIMAGE"))) {
                // RESIMAGE reads the same keys as PICTURE. The only difference is on save, where
                // the PICTURE branch moves the file and this one does not.
                unit.setPath(aunit.objectForKey("path").toString());
                NSObject viewWidth = aunit.objectForKey("viewWidth");
                NSObject viewHeight = aunit.objectForKey("viewHeight");
                NSObject scaleX = aunit.objectForKey("scaleX");
                NSObject scaleY = aunit.objectForKey("scaleY");
                NSObject degree = aunit.objectForKey("degree");
                if (viewWidth != null) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (viewHeight != null) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (degree != null) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }
            } else if (name.equals(new NSString("PDF_417"))) {
                //PDF_417 只读取名称和坐标
            } else if (name.equals(new NSString("GRAPH"))) {
                // GRAPH stores its width under "width" but keeps it in the wide field, the same
                // field BARCODE saves as "wide". Every GRAPH key is optional, matching the save
                // methods, which omit zero sizes and a null code.
                NSObject graphWidth = aunit.objectForKey("width");
                NSObject lineWidth = aunit.objectForKey("lineWidth");
                NSObject height = aunit.objectForKey("height");
                NSObject code = aunit.objectForKey("code");
                NSObject viewWidth = aunit.objectForKey("viewWidth");
                NSObject viewHeight = aunit.objectForKey("viewHeight");
                NSObject scaleX = aunit.objectForKey("scaleX");
                NSObject scaleY = aunit.objectForKey("scaleY");
                NSObject degree = aunit.objectForKey("degree");

                if (viewWidth != null) {
                    unit.setViewWidth(Integer.valueOf(viewWidth.toJavaObject().toString()));
                }
                if (viewHeight != null) {
                    unit.setViewHeight(Integer.valueOf(viewHeight.toJavaObject().toString()));
                }
                if (scaleX != null) {
                    unit.setScaleX(Float.valueOf(scaleX.toJavaObject().toString()));
                }
                if (scaleY != null) {
                    unit.setScaleY(Float.valueOf(scaleY.toJavaObject().toString()));
                }
                if (degree != null) {
                    unit.setDegree(Float.valueOf(degree.toJavaObject().toString()));
                }

                if (graphWidth != null) {
                    // The save methods never write a zero width, height or line width. After a
                    // reload those fields keep their initial values rather than reading 0 from the
                    // file.
                    unit.setWide(Integer.valueOf(graphWidth.toJavaObject().toString()));
                }
                if (height != null) {
                    unit.setHeight(Integer.valueOf(height.toJavaObject().toString()));
                }

                if (lineWidth != null) {
                    unit.setLineWidth(Integer.valueOf(lineWidth.toJavaObject().toString()));
                }
                if (code != null) {
                    // code is kept as text. createGraphUnit stores its int argument the same way,
                    // so a code of 3 round-trips as "3".
                    unit.setCode(code.toJavaObject().toString());
                }
            } else {
                // An unhandled name ends the whole parse with null and discards every unit already
                // read. A null result therefore means some unit's name matched none of the
                // branches above. A PDF_417 unit does match, and keeps only its name and
                // coordinates.
                return null;
            }
            // The unit is added only after its branch completes, so a throw inside a branch leaves
            // no partly filled unit in the list.
            unitEntities.add(unit);
        }
        // A file whose unit array is empty gives an empty list here, not null.
        printParameter.setUnit(unitEntities);
        return printParameter;
    }

    /**
     * 创建一个线图元素
     */
    public static UnitEntity createGraphUnit(int code, int width, int height, int lineThickness, int x, int y) {
        // The width goes into the wide field, which the save methods write under "width" for
        // GRAPH. The int code is stored as its decimal text, for example 2 gives "2".
        UnitEntity unitEntity = new UnitEntity();
        unitEntity.setName("GRAPH");
        unitEntity.setWide(width);
        unitEntity.setHeight(height);
        unitEntity.setLineWidth(lineThickness);
        unitEntity.setCode(code + "");
        unitEntity.setX(x);
        unitEntity.setY(y);
        return unitEntity;
    }

    /**
     * 添加图片之后，新建一个画图元素
     */
    public static UnitEntity createPictureUnit(String path, int x, int y) {
        // A picture unit starts with only a path and a position. View size, scale and degree keep
        // their initial values and are saved only if later set to non-zero. Saving moves the file
        // at this path and rewrites the path on the entity.
        UnitEntity unitEntity = new UnitEntity();
        unitEntity.setName("PICTURE");
        unitEntity.setPath(path);
        unitEntity.setX(x);
        unitEntity.setY(y);
        return unitEntity;
    }

    public static UnitEntity createLineMarkUnit(String lineMark, int length, int lineMode, int fontSize) {
        // No position is set here. The LINEMARK save branch writes no x or y, so after a reload
        // the unit keeps UnitEntity's initial coordinates.
        UnitEntity unitEntity = new UnitEntity();
        unitEntity.setName("LINEMARK");
        unitEntity.setLength(length);
        unitEntity.setContent(lineMark);
        unitEntity.setLinemode(lineMode);
        unitEntity.setFontSize(fontSize);
        return unitEntity;
    }

    /**
     * 创建一个文本元素
     */
    public static UnitEntity createTextUnit(String text, int fontSize, int rotation,
                                            String font, int x, int y, int xMultiplication, int yMultiplication, int gravity, int column) {

        // The rotation, the x and y multipliers, and gravity are set here but are not among the
        // keys the save methods write for TEXT.
        UnitEntity unitEntity = new UnitEntity();
        // Of the values set here, content, font, font size, position and column reach a saved
        // file. fontSize and column are written only when they are non-zero.
        unitEntity.setName("TEXT");
        unitEntity.setFontSize(fontSize);
        unitEntity.setContent(text);
        unitEntity.setFont(font);
        unitEntity.setRotation(rotation);
        unitEntity.setX(x);
        unitEntity.setY(y);
        unitEntity.setxMultiplication(xMultiplication);
        unitEntity.setyMultiplication(yMultiplication);
        unitEntity.setGravity(gravity);
        unitEntity.setColumn(column);
        return unitEntity;
    }

    /**
     * 创建一个二维码
     */
    public static UnitEntity createQrCodeUnit(String code, int cellWidth, String eccLevel,
                                              String encodeMode, int rotation, int x, int y,
                                              String topText, String bottomText, ToastUtils.PrinterType mode) {
        // The error-correction level, encode mode and rotation set here are not among the keys the
        // QRCODE save branch writes. Height is never set, although the save methods write it and
        // parseParameterFile requires it.
        UnitEntity unitEntity = new UnitEntity();
        unitEntity.setCellWidth(cellWidth);
        unitEntity.setEccLevel(eccLevel);
        unitEntity.setMode(encodeMode);
        unitEntity.setName("QRCODE");
        unitEntity.setRotation(rotation);
        unitEntity.setX(x);
        unitEntity.setY(y);
        unitEntity.setTopText(topText);
        unitEntity.setBottomText(bottomText);
        // For an ESC printer the data goes into code; for any other PrinterType it goes into
        // content. A null mode throws NullPointerException at equals.
        if (mode.equals(ToastUtils.PrinterType.ESC)) {
            unitEntity.setCode(code);
        } else {
            unitEntity.setContent(code);
        }
        return unitEntity;
    }

    /**
     * 创建一个条码元素
     */
    public static UnitEntity createBarcodeUnit(String code, String codeType, int height, int hri,
                                               int narrowBar, int rotation, int wideBar, int x, int y,
                                               String topText, String bottomText) {
        // narrowBar and rotation are set on the entity, but the BARCODE save branch writes neither
        // of them; wideBar is saved under "wide". showContent is not set here, and save always
        // writes it as a boolean from whatever value the entity holds.
        UnitEntity unitEntity = new UnitEntity();
        unitEntity.setName("BARCODE");
        unitEntity.setCode(code);
        unitEntity.setCodeType(codeType);
        unitEntity.setHeight(height);
        unitEntity.setHumanReadable(hri);
        unitEntity.setNarrow(narrowBar);
        unitEntity.setRotation(rotation);
        unitEntity.setWide(wideBar);
        unitEntity.setX(x);
        unitEntity.setY(y);
        unitEntity.setTopText(topText);
        unitEntity.setBottomText(bottomText);
        return unitEntity;
    }

    /**
     * 保存数据到外部存储的 epaste/history 目录
     */
    public static boolean saveParameterToInternal(Context context, PrinterParameter printerParameter,
                                                  String currentFileName) throws IOException {
        // Serializes the model into a dictionary with the keys OptionalCommand (holding Size and
        // Copies), Type, editmode and Icons/Unit, the layout parseParameterFile expects, and
        // writes it as an XML plist. The method either returns true or throws IOException; it
        // never returns false.
        NSDictionary doc = new NSDictionary();
        String mode = printerParameter.getType();
        //组建 OptionalCommand
        NSDictionary optionalCommand = new NSDictionary();
        //组建 Size
        NSDictionary size = new NSDictionary();
        // getOptionalCommand() and its Size must be non-null here. Width and height are written
        // from the strings held on the entity.
        OptionalCommandEntity.Size tempSize = printerParameter.getOptionalCommand().getSize();
        size.put("width", tempSize.getWidth());
        size.put("height", tempSize.getHeight());
        //组建 Copies
        NSDictionary copies = new NSDictionary();
        OptionalCommandEntity.Copies tempCopies = printerParameter.getOptionalCommand().getCopies();
        // A missing Copies object is filled from the stored copy count, for example a setting of 3
        // writes n = "3". The value is always a string, so the NSString cast in parseParameterFile
        // holds.
        if (tempCopies != null) {
            copies.put("n", tempCopies.getN());
        } else {
            copies.put("n", String.valueOf(SettingDao.getCopy(context)));
        }

        //加进去
        optionalCommand.put("Size", size);
        optionalCommand.put("Copies", copies);
        doc.put(OPTIONAL_COMMAND, optionalCommand);
        //组建Type
        doc.put(TYPE, mode);
        //组建EditMode
        doc.put("editmode", Integer.valueOf(printerParameter.getOptionalCommand().getEditMode()));
        //组建Unit
        List<UnitEntity> units = printerParameter.getUnit();
        // getUnit() must return a list. editmode has just been written as a plist integer, which
        // matches the parseInt read.
        int number = units.size();
        // The array is sized to the unit count, and slot i receives unit i's dictionary. Only
        // seven names have a branch below; a name without one, such as PDF_417, gets no
        // dictionary, and slot i stays as NSArray created it.
        NSArray array = new NSArray(number);
        for (int i = 0; i < number; i++) {
            NSDictionary unit = new NSDictionary();
            UnitEntity tempEntity = units.get(i);
            String name = tempEntity.getName();
            // TEXT always writes its style flags as strings, and x, y, feedlines, fontStyle and
            // lineSpacing as integers. fontType, view size, fontSize, degree, scale and column are
            // skipped when null or zero, so on reload a zero value behaves the same as a missing
            // one.
            if ("TEXT".equals(name)) {
                unit.put("content", tempEntity.getContent());
                unit.put("name", tempEntity.getName());
                unit.put("font", tempEntity.getFont());
                unit.put("emphasized", tempEntity.getEmphasized());
                unit.put("doubleheight", tempEntity.getDoubleHeight());
                unit.put("doublewidth", tempEntity.getDoubleWidth());
                unit.put("underline", tempEntity.getUnderLine());
                unit.put("strike", tempEntity.getStrike());
                unit.put("upsizedown", tempEntity.getUpsizedown());
                unit.put("rotation90", tempEntity.getRotation90());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                unit.put("feedlines", Integer.valueOf(tempEntity.getFeedlines()));
                unit.put("fontStyle", Integer.valueOf(tempEntity.getFontStyle()));
                unit.put("lineSpacing", Integer.valueOf(tempEntity.getLineSpacing()));
                if (tempEntity.getFontType() != null) {
                    unit.put("fontType", tempEntity.getFontType());
                }
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                int fontSize = tempEntity.getFontSize();
                if (fontSize != 0) {
                    unit.put("fontSize", Integer.valueOf(fontSize));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                int column = tempEntity.getColumn();
                if (column != 0) {
                    unit.put("column", Integer.valueOf(tempEntity.getColumn()));
                }
                array.setValue(i, unit);
            } else if ("BARCODE".equals(name)) {
                unit.put("name", tempEntity.getName());
                unit.put("code", tempEntity.getCode());
                unit.put("code-type", tempEntity.getCodeType());
                unit.put("wide", Integer.valueOf(tempEntity.getWide()));
                unit.put("height", Integer.valueOf(tempEntity.getHeight()));
                unit.put("human-readable", Integer.valueOf(tempEntity.getHumanReadable()));
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                unit.put("toptext", tempEntity.getTopText());
                unit.put("bottomtext", tempEntity.getBottomText());
                unit.put("showContent", Boolean.valueOf(tempEntity.getShowContent()));
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);

            } else if ("QRCODE".equals(name)) {
                unit.put("code", tempEntity.getCode());
                unit.put("name", tempEntity.getName());
                unit.put("content", tempEntity.getContent());
                unit.put("height", Integer.valueOf(tempEntity.getHeight()));
                unit.put("cellwidth", Integer.valueOf(tempEntity.getCellWidth()));
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                unit.put("toptext", tempEntity.getTopText());
                unit.put("bottomtext", tempEntity.getBottomText());
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("PICTURE".equals(name)) {
                unit.put("name", tempEntity.getName());
                // The path is put twice. This first value is replaced by the second put below,
                // which holds the path after renaming.
                unit.put("path", tempEntity.getPath());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                //重命名图片文件
                String oldPath = tempEntity.getPath();
                // The image is moved within its own directory to a name built from
                // currentFileName, with ".plist" replaced by "_<index>.png". For example,
                // "shop/label.plist" with unit index 2 and image /data/tmp/abc.png gives
                // /data/tmp/label_2.png. A name without ".plist" is used unchanged, so every
                // picture in that layout targets the same file.
                File oldFile = new File(oldPath);
                File file = new File(oldFile.getAbsoluteFile().getParentFile().getPath(),
                        new File(currentFileName).getName().replace(".plist", "_" + i + ".png"));
                // renameTo reports failure by returning false rather than by throwing; in that
                // case the entity keeps its old path and the old path is saved. On success the
                // caller's UnitEntity is changed as well, so the model points at the renamed file.
                if (oldFile.renameTo(file)) {
                    tempEntity.setPath(file.getPath());
                }
                unit.put("path", tempEntity.getPath());
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("RESIMAGE".equals(name)) {
                // RESIMAGE paths are saved exactly as they are, and the file is not moved.
                unit.put("name", tempEntity.getName());
                unit.put("path", tempEntity.getPath());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("GRAPH".equals(name)) {
                unit.put("name", tempEntity.getName());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                int width = tempEntity.getWide();
                int height = tempEntity.getHeight();
                int lineWidth = tempEntity.getLineWidth();
                String code = tempEntity.getCode();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                if (width != 0) {
                    unit.put("width", Integer.valueOf(tempEntity.getWide()));
                }
                if (height != 0) {
                    unit.put("height", Integer.valueOf(tempEntity.getHeight()));
                }
                if (code != null) {
                    unit.put("code", tempEntity.getCode());
                }
                if (lineWidth != 0) {
                    unit.put("lineWidth", Integer.valueOf(tempEntity.getLineWidth()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("LINEMARK".equals(name)) {
                unit.put("content", tempEntity.getContent());
                unit.put("name", tempEntity.getName());
                unit.put("length", Integer.valueOf(tempEntity.getLength()));
                unit.put("linemode", Integer.valueOf(tempEntity.getLinemode()));
                unit.put("fontsize", Integer.valueOf(tempEntity.getFontSize()));
                array.setValue(i, unit);
            }
        }
        //添加array
        doc.put(UNIT, array);
        // The target is <external storage>/epaste/history/<currentFileName>. currentFileName is
        // appended as given, so a name containing separators resolves to a subdirectory of
        // history.
        String saveFile = Environment.getExternalStorageDirectory().getPath()
                + File.separator
                + "epaste"
                + File.separator
                + "history"
                + File.separator
                + currentFileName;
        // Errors while writing the XML propagate to the caller as IOException.
        PropertyListParser.saveAsXML(doc, new File(saveFile));
        return true;
    }

    /**
     * 保存数据到外部目录或应用内部目录
     */
    public static boolean saveParameterToLocation(Context context, PrinterParameter printerParameter,
                                                  String currentFileName, boolean isExternal) throws IOException {
        // Builds the same dictionary as saveParameterToInternal, key for key and with the same
        // PICTURE renaming; only the destination differs, chosen by isExternal below. A change to
        // the file format has to be made in both save methods and in parseParameterFile.
        NSDictionary doc = new NSDictionary();
        String mode = printerParameter.getType();
        //组建 OptionalCommand
        NSDictionary optionalCommand = new NSDictionary();
        //组建 Size
        NSDictionary size = new NSDictionary();
        OptionalCommandEntity.Size tempSize = printerParameter.getOptionalCommand().getSize();
        size.put("width", tempSize.getWidth());
        size.put("height", tempSize.getHeight());
        //组建 Copies
        NSDictionary copies = new NSDictionary();
        // As in saveParameterToInternal, a missing Copies object is filled from SettingDao. Apart
        // from that, the context is used only for the internal files directory.
        OptionalCommandEntity.Copies tempCopies = printerParameter.getOptionalCommand().getCopies();
        if (tempCopies != null) {
            copies.put("n", tempCopies.getN());
        } else {
            copies.put("n", String.valueOf(SettingDao.getCopy(context)));
        }

        //加进去
        optionalCommand.put("Size", size);
        optionalCommand.put("Copies", copies);
        doc.put(OPTIONAL_COMMAND, optionalCommand);
        //组建Type
        doc.put(TYPE, mode);
        //组建EditMode
        doc.put("editmode", Integer.valueOf(printerParameter.getOptionalCommand().getEditMode()));
        //组建Unit
        List<UnitEntity> units = printerParameter.getUnit();
        int number = units.size();
        NSArray array = new NSArray(number);
        // Units are saved in list order, and the same i numbers the renamed picture files, so
        // reordering units before a save changes which image gets which file name.
        for (int i = 0; i < number; i++) {
            NSDictionary unit = new NSDictionary();
            UnitEntity tempEntity = units.get(i);
            String name = tempEntity.getName();
            if ("TEXT".equals(name)) {
                unit.put("content", tempEntity.getContent());
                unit.put("name", tempEntity.getName());
                unit.put("font", tempEntity.getFont());
                unit.put("emphasized", tempEntity.getEmphasized());
                unit.put("doubleheight", tempEntity.getDoubleHeight());
                unit.put("doublewidth", tempEntity.getDoubleWidth());
                unit.put("underline", tempEntity.getUnderLine());
                unit.put("strike", tempEntity.getStrike());
                unit.put("upsizedown", tempEntity.getUpsizedown());
                unit.put("rotation90", tempEntity.getRotation90());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                unit.put("feedlines", Integer.valueOf(tempEntity.getFeedlines()));
                unit.put("fontStyle", Integer.valueOf(tempEntity.getFontStyle()));
                unit.put("lineSpacing", Integer.valueOf(tempEntity.getLineSpacing()));
                if (tempEntity.getFontType() != null) {
                    unit.put("fontType", tempEntity.getFontType());
                }
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                int fontSize = tempEntity.getFontSize();
                if (fontSize != 0) {
                    unit.put("fontSize", Integer.valueOf(fontSize));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                int column = tempEntity.getColumn();
                if (column != 0) {
                    unit.put("column", Integer.valueOf(tempEntity.getColumn()));
                }
                array.setValue(i, unit);
            } else if ("BARCODE".equals(name)) {
                unit.put("name", tempEntity.getName());
                unit.put("code", tempEntity.getCode());
                unit.put("code-type", tempEntity.getCodeType());
                unit.put("wide", Integer.valueOf(tempEntity.getWide()));
                unit.put("height", Integer.valueOf(tempEntity.getHeight()));
                unit.put("human-readable", Integer.valueOf(tempEntity.getHumanReadable()));
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                unit.put("toptext", tempEntity.getTopText());
                unit.put("bottomtext", tempEntity.getBottomText());
                unit.put("showContent", Boolean.valueOf(tempEntity.getShowContent()));
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);

            } else if ("QRCODE".equals(name)) {
                unit.put("code", tempEntity.getCode());
                unit.put("name", tempEntity.getName());
                unit.put("content", tempEntity.getContent());
                unit.put("height", Integer.valueOf(tempEntity.getHeight()));
                unit.put("cellwidth", Integer.valueOf(tempEntity.getCellWidth()));
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                unit.put("toptext", tempEntity.getTopText());
                unit.put("bottomtext", tempEntity.getBottomText());
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("PICTURE".equals(name)) {
                unit.put("name", tempEntity.getName());
                unit.put("path", tempEntity.getPath());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                //重命名图片文件
                String oldPath = tempEntity.getPath();
                File oldFile = new File(oldPath);
                // This rename uses the same rule as in saveParameterToInternal: the new name is
                // currentFileName's name with the unit's index and ".png" for ".plist", in the
                // picture's current directory; the saved path is the renamed file's.
                File file = new File(oldFile.getAbsoluteFile().getParentFile().getPath(),
                        new File(currentFileName).getName().replace(".plist", "_" + i + ".png"));
                // On success the caller's entity takes the new path. A second save under another
                // file name therefore moves the image again, starting from its already renamed
                // location.
                if (oldFile.renameTo(file)) {
                    tempEntity.setPath(file.getPath());
                }
                unit.put("path", tempEntity.getPath());
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("RESIMAGE".equals(name)) {
                unit.put("name", tempEntity.getName());
                unit.put("path", tempEntity.getPath());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("GRAPH".equals(name)) {
                unit.put("name", tempEntity.getName());
                unit.put("x", Integer.valueOf(tempEntity.getX()));
                unit.put("y", Integer.valueOf(tempEntity.getY()));
                int viewWidth = tempEntity.getViewWidth();
                int viewHeight = tempEntity.getViewHeight();
                int width = tempEntity.getWide();
                int height = tempEntity.getHeight();
                int lineWidth = tempEntity.getLineWidth();
                String code = tempEntity.getCode();
                if (viewWidth != 0) {
                    unit.put("viewWidth", Integer.valueOf(tempEntity.getViewWidth()));
                }
                if (viewHeight != 0) {
                    unit.put("viewHeight", Integer.valueOf(tempEntity.getViewHeight()));
                }
                if (width != 0) {
                    unit.put("width", Integer.valueOf(tempEntity.getWide()));
                }
                if (height != 0) {
                    unit.put("height", Integer.valueOf(tempEntity.getHeight()));
                }
                if (code != null) {
                    unit.put("code", tempEntity.getCode());
                }
                if (lineWidth != 0) {
                    unit.put("lineWidth", Integer.valueOf(tempEntity.getLineWidth()));
                }
                float scaleX = tempEntity.getScaleX();
                float scaleY = tempEntity.getScaleY();
                if (scaleX != 0) {
                    unit.put("scaleX", Float.valueOf(tempEntity.getScaleX()));
                }
                if (scaleY != 0) {
                    unit.put("scaleY", Float.valueOf(tempEntity.getScaleY()));
                }
                float degree = tempEntity.getDegree();
                if (degree != 0) {
                    unit.put("degree", Float.valueOf(degree));
                }
                array.setValue(i, unit);
            } else if ("LINEMARK".equals(name)) {
                unit.put("content", tempEntity.getContent());
                unit.put("name", tempEntity.getName());
                unit.put("length", Integer.valueOf(tempEntity.getLength()));
                unit.put("linemode", Integer.valueOf(tempEntity.getLinemode()));
                unit.put("fontsize", Integer.valueOf(tempEntity.getFontSize()));
                array.setValue(i, unit);
            }
        }
        //添加array
        doc.put(UNIT, array);

        String saveFile;
        // isExternal selects StoragePaths.APP_DIR; otherwise the file goes to the app's private files
        // directory. In both cases the file name is currentFileName.
        if (isExternal) {
            saveFile = StoragePaths.APP_DIR + File.separator + currentFileName;
        } else {
            saveFile = context.getFilesDir().getPath()
                    + File.separator
                    + currentFileName;
        }
        // Both destinations receive the same XML plist, so either file can be read back with
        // parseParameterFile or readTypeFromFile.
        PropertyListParser.saveAsXML(doc, new File(saveFile));
        return true;
    }

    /**
     * 创建一个默认的参数
     */
    public static PrinterParameter createDefaultParameter(Context context) {
        // The defaults are type "ESC" and the option block from createDefaultOptionalCommand. No
        // unit list is set here.
        PrinterParameter printerParameter = new PrinterParameter();
        OptionalCommandEntity optionalCommandEntity = createDefaultOptionalCommand(context);
        printerParameter.setType("ESC");
        printerParameter.setOptionalCommand(optionalCommandEntity);
        return printerParameter;
    }

    /**
     * 创建rom图片
     */
    public static UnitEntity createResImageUnit(String path, int x, int y) {
        // A RESIMAGE unit has the same fields as a PICTURE unit; the only difference is that
        // saving never moves its file.
        UnitEntity unitEntity = new UnitEntity();
        unitEntity.setName("RESIMAGE");
        unitEntity.setPath(path);
        unitEntity.setX(x);
        unitEntity.setY(y);
        return unitEntity;
    }

}
