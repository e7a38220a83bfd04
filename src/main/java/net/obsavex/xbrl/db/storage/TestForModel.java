/*
 * Generates JPA entity source files from an Excel workbook that describes database tables.
 * createModelFile opens the workbook and runs parseSheet on every sheet; parseSheet finds each
 * table block, turns its field rows into a ConfigTable with ConfigColumns, stores it in the tables
 * map by name, then calls itself to look for the next block. After all sheets are read, every
 * collected table is written as a .java class with entity annotations, one annotated field per
 * column, a no-argument and an all-argument constructor, and getters and setters. Class and field
 * names come from toCamelCase and capitalize, field types from toJavaType.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.db.storage.template.utils.BaseRange;
import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 生成JPA实体类
 *
 */
public class TestForModel {

    private static DataFormatter formatter = new DataFormatter();

    /**
     * Evaluator that computes nothing: both formula-type methods return the type of the value
     * already cached in the cell, evaluate and evaluateInCell return null, and the other methods
     * do nothing, so no formula is recomputed while cell text is read.
     */
    private static final FormulaEvaluator formulaEvaluator = new FormulaEvaluator() {

        @Override
        public void clearAllCachedResultValues() {

        }

        @Override
        public void notifySetFormula(Cell cell) {

        }

        @Override
        public void notifyDeleteCell(Cell cell) {

        }

        @Override
        public void notifyUpdateCell(Cell cell) {

        }

        @Override
        public CellValue evaluate(Cell cell) {
            return null;
        }

        @Override
        public Cell evaluateInCell(Cell cell) {
            return null;
        }

        @Override
        public void evaluateAll() {

        }

        @Override
        public int evaluateFormulaCell(Cell cell) {
            return cell.getCachedFormulaResultType();
        }

        @Override
        public void setDebugEvaluationOutputForNextEval(boolean value) {

        }

        @Override
        public void setIgnoreMissingWorkbooks(boolean ignore) {

        }

        @Override
        public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {

        }

        @Override
        public CellType evaluateFormulaCellEnum(Cell cell) {
            return cell.getCachedFormulaResultTypeEnum();
        }
    };

    /**
     * Schema表列表
     */
    private Map<String, ConfigTable> tables = new HashMap<>();

    /**
     * 递归解析
     */
    private void parseSheet(Sheet sheet, int startRowIndex) {
        // Scanning starts at the row after startRowIndex; a call from createModelFile with 0
        // therefore never examines row 0.
        int idx = startRowIndex;
        int columnIdx = -1;
        int lastRow = sheet.getLastRowNum();
        do {
            Row row = sheet.getRow(++idx);
            if (idx > lastRow) {
                break;
            }
            if (row == null) {
                continue;
            }
            Cell cell = row.getCell(0);
            if (cell == null) {
                continue;
            }
            BaseRange identity = (BaseRange) RangeUtils.create(cell);
            String name = identity.getText(formatter, formulaEvaluator);
            // A column-A cell reading 字段名 marks a header row, and the table name sits in the row
            // directly above it, so columnIdx points there. Example: a header at row 5 gives
            // table-name row 4 and field rows from row 6.
            if ("字段名".equals(name)) {
                columnIdx = idx - 1;
                break;
            }
        } while (idx <= lastRow);

        // 存在表
        if (columnIdx != -1) {
            final int row = columnIdx;
            final int col = 0;
            Cell cellTableName = sheet.getRow(row) == null ? null : sheet.getRow(row).getCell(col);
            if (cellTableName == null) {
                // A missing table-name cell starts a new scan further down and ends this one.
                parseSheet(sheet, row + 2);
                return;
            }
            BaseRange rangeTableName = (BaseRange) RangeUtils.create(cellTableName);
            String tableName = rangeTableName.getText(formatter, formulaEvaluator).trim();

            ConfigTable table = new ConfigTable();
            table.tableName = tableName;

            // Column B of the table-name row holds the table comment.
            Cell cellTableComment = sheet.getRow(row).getCell(1);
            if (cellTableComment != null) {
                table.setTableComment(RangeUtils.create(cellTableComment).text());
            }

            // idx now points at the header row; the ++idx inside the loop moves it to the first
            // field row.
            idx = columnIdx + 1; // to Title row

            // Field rows are read until a missing row, a missing column-A cell or an empty name.
            // In each row, A is the column name, B the comment whose cell indentation becomes the
            // indent level, C the data type, D the template cell value, and E the primary-key
            // flag, which is true only for the text TRUE in any case.
            do {
                Row rowFieldName = sheet.getRow(++idx);
                if (rowFieldName == null) {
                    break;
                }
                Cell cellFieldName = rowFieldName.getCell(col);
                if (cellFieldName == null) {
                    break;
                }
                String fieldName = RangeUtils.create(cellFieldName).text();
                if (StringUtils.isEmpty(fieldName)) {
                    break;
                }
                ConfigColumn column = new ConfigColumn(table);
                column.setColumnName(fieldName);

                // 列注释
                Cell cellFieldComment = rowFieldName.getCell(col + 1);
                if (cellFieldComment != null) {
                    column.setColumnComment(RangeUtils.create(cellFieldComment).text());
                    CellStyle style = cellFieldComment.getCellStyle();
                    if (style != null) {
                        column.setIndentLevel(style.getIndention());
                    }
                }

                // 数据类型
                Cell cellDataType = rowFieldName.getCell(col + 2);
                if (cellDataType != null) {
                    column.setDataType(RangeUtils.create(cellDataType).text());
                }

                // 主键
                Cell cellPk = rowFieldName.getCell(col + 4);
                if (cellPk != null) {
                    column.setPrimaryKey("TRUE".equalsIgnoreCase(((BaseRange) RangeUtils.create(cellPk)).getText(formatter, formulaEvaluator)));
                }

                // 模板中的cellValue
                Cell cellTempl = rowFieldName.getCell(col + 3);
                if (cellTempl != null) {
                    column.cellValue = ((BaseRange) RangeUtils.create(cellTempl)).getText(formatter, formulaEvaluator);
                }

                table.columns.add(column);
            } while (true);

            // Blocks with no field rows are dropped.
            if (table.columns.size() > 0) {
                tables.put(table.tableName, table);
            }

            // Recursion resumes from the row that ended the field list, and the search for the
            // next header starts one row below it; the chain ends when a scan finds no header.
            // Example: fields on rows 6 to 9 with row 10 empty continue the scan at row 11.
            parseSheet(sheet, idx);
        }
    }

    /***
     * 首字母大写
     * @param name 字段名
     * @return 首字母大写字段名
     */
    private String capitalize(String name) {
        // The name must be non-empty because s[0] is read; only an ASCII lowercase first letter
        // changes, shifted by 32 to its uppercase form, so stockCode becomes StockCode.
        char[] s = name.toCharArray();
        if (s[0] >= 'a' && s[0] <= 'z') {
            s[0] = (char) (s[0] - 32);
        }
        return new String(s);
    }

    /**
     * 下划线命名转驼峰命名
     *
     * @param name 字段名
     * @return 驼峰命名字段名
     */
    private String toCamelCase(String name) {
        // Each ASCII lowercase letter right after an underscore is uppercased, then all
        // underscores are removed. Examples: report_end_date gives reportEndDate; T_REPORT gives
        // TREPORT because R is already uppercase and only the underscore goes; a trailing
        // underscore is just dropped.
        char[] s = name.toCharArray();
        int length = s.length;
        for (int i = 0; i < length; i++) {
            if (s[i] == '_' && i + 1 < length) {
                if (s[i + 1] >= 'a' && s[i + 1] <= 'z') {
                    s[i + 1] = (char) (s[i + 1] - 32);
                }
            }
        }
        return new String(s).replace("_", "");
    }

    /**
     * 数据库类型转换成java基本类型
     *
     * @param dataType 数据类型
     * @return java类型
     */
    private String toJavaType(String dataType) {
        // Matches the base SQL type name ignoring case; any name not listed, null included, maps
        // to String. The Date, Blob and Clob results rely on the generated file's imports of
        // java.util.Date and java.sql.*, where the single-type import wins for Date.
        if ("bit".equalsIgnoreCase(dataType)) {
            return "boolean";
        } else if ("tinyint".equalsIgnoreCase(dataType)) {
            return "byte";
        } else if ("smallint".equalsIgnoreCase(dataType)) {
            return "short";
        } else if ("int".equalsIgnoreCase(dataType)) {
            return "int";
        } else if ("bigint".equalsIgnoreCase(dataType)) {
            return "long";
        } else if ("float".equalsIgnoreCase(dataType)) {
            return "float";
        } else if ("decimal".equalsIgnoreCase(dataType) || "numeric".equalsIgnoreCase(dataType) || "double".equalsIgnoreCase(dataType)) {
            return "double";
        } else if ("varchar".equalsIgnoreCase(dataType) || "char".equalsIgnoreCase(dataType) || "nvarchar".equalsIgnoreCase(dataType) || "nchar".equalsIgnoreCase(dataType)
                || "uniqueidentifier".equalsIgnoreCase(dataType) || "ntext".equalsIgnoreCase(dataType)) {
            return "String";
        } else if ("datetime".equalsIgnoreCase(dataType) || "date".equalsIgnoreCase(dataType) || "time".equalsIgnoreCase(dataType) || "timestamp".equalsIgnoreCase(dataType)) {
            return "Date";
        } else if ("image".equalsIgnoreCase(dataType)) {
            return "Blob";
        } else if ("text".equalsIgnoreCase(dataType) || "longtext".equalsIgnoreCase(dataType) || "tinytext".equalsIgnoreCase(dataType) || "mediumtext".equalsIgnoreCase(dataType)) {
            return "Clob";
        }
        return "String";
    }

    /**
     * 生成实体类
     *
     * @param templateFile excel模板文件路径
     * @param path         生成java类的包路径,例如:com/example/model
     */
    public void createModelFile(String templateFile, String path) {
        try {
            File excelFile = new File(templateFile);
            // WorkbookFactory detects the file format, so both .xls and .xlsx templates are
            // accepted.
            Workbook workbook = WorkbookFactory.create(new FileInputStream(excelFile));
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                parseSheet(sheet, 0);
            }

            // 生成所有表
            String filePath = System.getProperty("user.dir") + "/src/main/java/" + path + "/";
            File pathFile = new File(filePath);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }

            System.out.println(filePath);
            for (ConfigTable table : this.tables.values()) {
                String tableName = table.getTableName();
                List<ConfigColumn> cols = table.getColumns();
                // The class file name is the capitalized camel-case table name; an existing file
                // of that name is overwritten, since FileWriter truncates it.
                String fileName = filePath + capitalize(toCamelCase(tableName)) + ".java";
                File file = new File(fileName);
                FileWriter fw = new FileWriter(file);

                // Slashes in path become dots, so com/example/model gives package
                // com.example.model.
                fw.write("package\t" + path.replace("/", ".") + ";\r\n\r\n");

                StringBuffer sb = new StringBuffer();
                sb.append("import javax.persistence.Column;\r\n" + "import javax.persistence.Entity;\r\n" + "import javax.persistence.Id;\r\n"
                        + "import javax.persistence.Table;\r\n\r\n");

                sb.append("import org.hibernate.annotations.DynamicInsert;\r\n"
                        + "import org.hibernate.annotations.DynamicUpdate;\r\n\r\n");

                sb.append("import java.util.Date;\r\n");
                sb.append("import java.sql.*;\r\n\r\n\r\n");

                if (StringUtils.isNotEmpty(table.getTableComment())) {
                    sb.append("/**\r\n * " + table.getTableComment() + "\r\n" + " */\r\n");
                }

                sb.append("@Entity()\r\n" + "@Table(name = \"" + table.getTableName() + "\", schema = \"\")\r\n" + "@DynamicInsert(true)\r\n" + "@DynamicUpdate(true)\r\n");

                sb.append("public class " + capitalize(toCamelCase(tableName)) + " {\r\n");

                for (ConfigColumn col : cols) {
                    // 字段名
                    String fieldName = toCamelCase(col.getColumnName().toLowerCase());
                    // 字段 类型
                    String dataType = col.getDataType();
                    String type = "String";
                    String length = "255";
                    try {
                        // The base type is the text before any parenthesis, and the size is the
                        // text inside it. Examples: varchar(50) gives varchar and length 50;
                        // decimal(18,2) gives decimal and 18,2; int gives int with the default
                        // length 255. Base types date, clob or blob, in any case, get length 500.
                        type = dataType.substring(0, dataType.indexOf("(") == -1 ? dataType.length() : dataType.indexOf("("));
                        if ("Date".equalsIgnoreCase(type) || "Clob".equalsIgnoreCase(type) || "Blob".equalsIgnoreCase(type)) {
                            length = "500";
                        } else if (dataType.indexOf("(") != -1) {
                            length = dataType.substring(dataType.indexOf("(") + 1, dataType.indexOf(")"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A decimal size such as "18,2" gives its precision and scale.
                    String size = "double".equals(toJavaType(type)) && dataType.contains("(")
                            ? "precision = " + length.trim().replaceAll("\\s*,\\s*", ", scale = ") : "length = " + length;

                    // Primary-key columns get @Id plus unique and non-null column attributes. For
                    // a double-typed column with a parenthesised size, the comma and any spaces
                    // around it become ", scale = ", so decimal(18, 2) yields precision = 18,
                    // scale = 2; other columns get length = size.
                    if (col.isPrimaryKey()) {
                        sb.append("\t@Id\r\n");
                        sb.append("\t@Column(name = \"" + col.getColumnName() + "")
                                .append("\", unique = true, nullable = false, " + size + ")");
                    } else {
                        sb.append("\t@Column(name = \"" + col.getColumnName() + "")
                                .append("\", " + size + ")");
                    }

                    sb.append("\r\n");
                    // The declared Java type is toJavaType of the base type, so an unlisted type
                    // such as xml becomes String.
                    sb.append("\tprivate " + toJavaType(type) + " " + fieldName + ";\r\n").append("\r\n");
                }

                // 构造方法
                sb.append("\tpublic " + capitalize(toCamelCase(tableName)) + "(){}\r\n");
                // The all-argument constructor lists every column in order, with parameters
                // separated by commas and the same names and types as the fields.
                sb.append("\tpublic " + capitalize(toCamelCase(tableName)) + "(");
                String div = "";
                for (ConfigColumn col : cols) {
                    String dataType = col.getDataType();
                    String type = "String";
                    try {
                        type = dataType.substring(0, dataType.indexOf("(") == -1 ? dataType.length() : dataType.indexOf("("));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String fieldName = toCamelCase(col.getColumnName().toLowerCase());
                    sb.append(div).append(toJavaType(type) + " " + fieldName);
                    div = ",";
                }
                sb.append("){\r\n");
                for (ConfigColumn col : cols) {
                    // 字段名
                    String fieldName = toCamelCase(col.getColumnName().toLowerCase());
                    // fieldName has no underscores left, so toCamelCase leaves it unchanged here.
                    sb.append("\t\tthis." + toCamelCase(fieldName) + "=" + toCamelCase(fieldName) + ";\r\n");
                }
                sb.append("\t}\r\n");

                // set/get
                for (ConfigColumn col : cols) {
                    // 字段 类型
                    String dataType = col.getDataType();
                    String type = "String";
                    try {
                        type = dataType.substring(0, dataType.indexOf("(") == -1 ? dataType.length() : dataType.indexOf("("));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String fieldName = toCamelCase(col.getColumnName().toLowerCase());
                    // Accessors use the capitalized field name, so stockCode gives setStockCode
                    // and getStockCode.
                    sb.append("\tpublic void set" + capitalize(fieldName) + "(" + toJavaType(type) + " " + fieldName + "){\r\n");
                    sb.append("\t\tthis." + fieldName + " = " + fieldName + ";\r\n");
                    sb.append("\t}\r\n");
                    sb.append("\tpublic " + toJavaType(type) + " get" + capitalize(fieldName) + "(){\r\n");
                    sb.append("\t\treturn " + fieldName + ";\r\n");
                    sb.append("\t}\r\n");
                }
                sb.append("}\r\n\r\n");
                fw.write(sb.toString());
                fw.flush();
                fw.close();
            }
            System.out.println("创建实体类完成");
        } catch (EncryptedDocumentException e) {
            e.printStackTrace();
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
