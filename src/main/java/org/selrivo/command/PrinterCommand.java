/*
 * Declares a chainable set of printer commands: the add methods return a PrinterCommand so calls
 * can be chained, options are set by key, and output goes to a stream.
 */
package org.selrivo.command;

import java.io.OutputStream;

public interface PrinterCommand {

    PrinterCommand addText(String value, String content);

    PrinterCommand addTextAligned(String name, String text,
                                  String value);

    PrinterCommand addBarcode(String str, String str1);

    void setOption(String key, Boolean value);

    void writeTo(OutputStream out, String codetype);

    void flush();
}
