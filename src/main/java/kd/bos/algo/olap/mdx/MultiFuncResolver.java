package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.func.FuncUtil2;
import kd.bos.algo.olap.util.IntHolder;
import kd.bos.algo.olap.util.Util;

/**
 * It resolves a function which has multiple signatures.
 */
public abstract class MultiFuncResolver implements FuncResolver {

    // ~ Instance fields =======================================================

    private final String name;
    /**
     * Description and name are kept as given; the single-signature argument is ignored.
     */
    private final String description;
    private final String[] signatures;
    private final Syntax syntax;

    // ~ Constructors ==========================================================

    /**
     * Creates a MultiFuncResolver.
     * 
     * @param name Name of function
     * @param signature Signature with parameters and return category flag; not used.
     * @param description Description
     * @param signatures Array of candidate signatures; the syntax type is taken from the first one.
     */
    public MultiFuncResolver(String name, String signature, String description,
            String[] signatures) {
        this.name = name;
        this.description = description;
        this.signatures = signatures;
        // Syntax comes only from the first signature, so every signature is expected to share it;
        // an empty array throws here.
        this.syntax = FuncUtil2.decodeSyntacticType(signatures[0]);// 获得语法分类
    }

    // ~ Methods ===============================================================

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    // can be overridden by subclasses
    public String[] getReservedWords() {
        return Util.emptyStringArray;// 默认没有保留词
    }

    public String[] getSignatures() {
        return signatures;
    }

    /*
     * Returns the {@link FunDef} created by createFunDef(...) for the first signature
     * whose arguments the given expressions can be converted to, or null.
     */
    public FunDef resolve(Exp[] args, IntHolder conversionCount)
            throws OlapException {
        for (int j = 0; j < signatures.length; j++) {// 遍历各个参数签名
            // Signatures are tried in array order and the first that fits is returned, so more
            // specific ones should come first.
            int[] argCategorys = FuncUtil2.decodeArgCategory(signatures[j]);// 获得参数CATEGORY

            // Only signatures with exactly as many arguments as the call are considered.
            if (argCategorys.length == args.length) {// 判断参数数量是否匹配
                // 遍历各个参数，逐一做类型转换
                for (int i = 0; i < args.length; i++) {
                    // canConvert may add to conversionCount even for a signature that later fails,
                    // so the count returned can include conversions from rejected signatures.
                    if (!TypeConvertUtil.canConvert(args[i], argCategorys[i],
                            conversionCount)) {// 类型转换
                        // Null marks this signature as rejected so the next one is tried.
                        argCategorys = null;
                        break;
                    }
                }
                // Found match
                if (argCategorys != null) {
                    String signature = signatures[j];// 获得方法
                    int returnCategory = FuncUtil2.decodeReturnCategory(signature);// 获得返回值CATEGORY
                    // The subclass builds the definition from the matched return and argument
                    // categories.
                    return createFunDef(args, returnCategory, argCategorys);// 通过子类创建方法对象
                }
            }
        }
        return null;// no matching signature
    }

    /**
     * Creates a FunDef; implemented by subclasses.
     */
    protected abstract FunDef createFunDef(Exp[] args,
            final int returnCategory, final int[] argCategorys)
            throws OlapException;

}
