/*
 * Exposes the Yylex scanner through constructors that take either a Reader or an InputStream.
 */
package kd.bos.algo.olap.mdx;

import java.io.InputStream;
import java.io.Reader;

public class Lexer extends Yylex {

    public Lexer(Reader reader) {
        super(reader);
    }

    public Lexer(InputStream instream) {
        super(instream);
    }

}
