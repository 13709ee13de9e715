package kd.bos.algo.olap.def;

import java.io.FileInputStream;

/**
 * 从配置文件加载模型定义。
 */
public class DefUtil {
    private DefUtil() {

    }

    /**
     * 从配置文件加载模型定义。
     *
     * @param file 配置文件。
     * @return Schema定义。
     * @throws Exception 加载异常。
     */
    public static SchemaDef loadFromFile(String file) throws Exception {
        // The stream is closed after loading, even when loading fails.
        try (final FileInputStream inputStream = new FileInputStream(file)) {
            return SchemaLoader.load(inputStream);
        }
    }
}
