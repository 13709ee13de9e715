package kd.bos.algo.olap.mdx;

import java.util.Stack;

import kd.bos.cup.Scanner;
import kd.bos.cup.Symbol;
import kd.bos.cup.lr_parser;

import org.apache.log4j.Logger;

public class parser extends lr_parser {
	public parser() {
    }
    public parser(Scanner s) {
        super(s);
    }
    protected static final short _production_table[][] = unpackFromStrings(new String[] {""});
    public short[][] production_table() { return _production_table; }

    protected static final short _action_table[][] = unpackFromStrings(new String[] {""});
    public short[][] action_table() { return _action_table; }

    protected static final short _reduce_table[][] = unpackFromStrings(new String[] {""});
    public short[][] reduce_table() { return _reduce_table; }

    protected CUP$parser$actions action_obj;

    protected void init_actions()
    { action_obj = new CUP$parser$actions(this); }

    public Symbol do_action(
        int              act_num,
        lr_parser        parser,
        Stack         stack,
        int              top)
        throws java.lang.Exception
        { return action_obj.CUP$parser$do_action(act_num,parser,stack,top); }

    public int start_state() { return 0; }
    public int start_production() { return 0; }
    public int EOF_sym() { return 0; }
    public int error_sym() { return 1; }

    static Logger logger=Logger.getLogger(parser.class);
    public void report_error(String message, Object info) {
        ParserHelp.report_error(message,info);  
    }   
    public void report_fatal_error(String message, Object info) throws Exception {
        ParserHelp.report_fatal_error(message,info);
    }
    public void unrecovered_syntax_error( Symbol cur_token ) throws java.lang.Exception{
        this.report_fatal_error("", cur_token);
    }
    protected boolean isFunCall(String s){
        return FunTable.instance.isProperty(s);
    }
}
