/*
 * Generates and runs SQL DDL on an SQLCipher database from annotations placed on model classes:
 * DatabaseTable names the table, DatabaseColumn supplies column name and type, and DatabaseIndex
 * defines an index. Fields are gathered by getFields, which walks the class and every superclass,
 * so inherited annotated fields count too. createTable runs the CREATE TABLE script and then the
 * index scripts; dropTable drops the indexes first and then the table. Small helpers build
 * selection strings and argument lists.
 */
package com.valdetec.texter.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DatabaseUtil {

    /**
     * Holds a model class and caches its table name after the first lookup.
     */
    public static class DbInfo {
        private Class<?> boundType;
        private String tableName;
        private HashMap<String, String> fieldMap;

        public DbInfo(Class<?> boundType) {
            this.boundType = boundType;
            this.fieldMap = new HashMap<String, String>();
        }

        public String getDbTableName() {

            if (tableName == null) {
                // boundType must carry DatabaseTable; otherwise getAnnotation returns null and
                // name() throws NullPointerException.
                tableName = boundType.getAnnotation(DatabaseTable.class).name();
            }

            return tableName;
        }

        /**
         * Returns its argument unchanged.
         */
        public String getDbFieldName(String name) {
            return name;
        }
    }

    /**
     * Read through reflection at runtime, so RUNTIME retention is required; name is the table name
     * used in every script here.
     */
    @java.lang.annotation.Target(value = {java.lang.annotation.ElementType.TYPE})
    @java.lang.annotation.Retention(value = java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface DatabaseTable {

        String name();

    }

    /**
     * name is the index name, and on is pasted verbatim inside the parentheses of CREATE INDEX, so
     * it may list several columns.
     */
    @java.lang.annotation.Target(value = {java.lang.annotation.ElementType.FIELD})
    @java.lang.annotation.Retention(value = java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface DatabaseIndex {

        String name();

        String on();

    }

    /**
     * column and type are pasted verbatim into CREATE TABLE, so type may carry constraints as well
     * as the SQL type.
     */
    @java.lang.annotation.Target(value = {java.lang.annotation.ElementType.FIELD})
    @java.lang.annotation.Retention(value = java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface DatabaseColumn {

        String column();

        String type();

        String foreignKey() default "";

    }

    /**
     * Table first, then indexes, since CREATE INDEX needs the table to exist.
     */
    public static void createTable(SQLiteDatabase db, Class<?> cls) {

        final String createScript = createCreateScript(cls);

        db.execSQL(createScript);

        createIndexes(db, cls);

    }

    /**
     * Splices raw column definitions before the closing ");": "CREATE TABLE t( a TEXT);" with "b
     * INTEGER" becomes "CREATE TABLE t( a TEXT, b INTEGER);". replaceOnce hits the first ");",
     * which is the script's end unless a column type contains one.
     */
    public static void createTable(SQLiteDatabase db, Class<?> cls, String additionalCols) {

        String createScript = createCreateScript(cls);

        if (StringUtils.isNotBlank(additionalCols)) createScript =
                StringUtils.replaceOnce(createScript, ");", ", " + additionalCols + ");");

        db.execSQL(createScript);

        createIndexes(db, cls);

    }


    /**
     * Joins "column type" pairs with commas in getFields order, own fields before inherited ones,
     * skipping fields without DatabaseColumn; a class with no annotated columns gives "CREATE
     * TABLE name( );". A class without DatabaseTable throws NullPointerException.
     */
    public static String createCreateScript(Class<?> cls) {

        String columns = "";

        for (Field field : getFields(cls)) {

            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);
            if (column != null) {
                columns += (columns.length() > 0 ? "," : "");

                if (column.foreignKey().length() == 0) {
                    columns += column.column() + " " + column.type();
                } else {
                    columns += column.column() + " " + column.type();
                }

            }
        }

        String tableName = cls.getAnnotation(DatabaseTable.class).name();

        return "CREATE TABLE " + tableName + "( " + columns + ");";
    }

    /**
     * Indexes go before the table; IF EXISTS makes both steps no-ops when the objects are absent.
     */
    public static void dropTable(SQLiteDatabase db, Class<?> cls) {

        dropIndexes(db, cls);

        final String dropScript = "DROP TABLE IF EXISTS " + cls.getAnnotation(DatabaseTable.class).name();
        Log.w("DbUitls: ", dropScript);
        db.execSQL(dropScript);

    }

    /**
     * IF NOT EXISTS lets this run again against a table whose indexes already exist.
     */
    public static void createIndexes(SQLiteDatabase db, Class<?> cls) {

        for (Field field : getFields(cls)) {

            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            DatabaseIndex index = field.getAnnotation(DatabaseIndex.class);
            if (index != null) {
                final String script = "CREATE INDEX IF NOT EXISTS " + index.name() + " ON " +
                        cls.getAnnotation(DatabaseTable.class).name() + "(" + index.on() + ")";
                Log.w("DbUitls: ", script);
                db.execSQL(script);

            }
        }
    }

    public static void dropIndexes(SQLiteDatabase db, Class<?> cls) {

        for (Field field : getFields(cls)) {

            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            DatabaseIndex index = field.getAnnotation(DatabaseIndex.class);
            if (index != null) {
                final String script = "DROP INDEX IF EXISTS " + index.name();
                Log.w("DbUitls: ", script);
                db.execSQL(script);

            }
        }
    }

    /**
     * Null gives an empty list rather than null.
     */
    public static List<String> fromArgsArray(String[] selectionArgs) {

        ArrayList<String> lst = new ArrayList<String>(selectionArgs != null ? selectionArgs.length : 0);

        if (selectionArgs != null) {
            Collections.addAll(lst, selectionArgs);
        }

        return lst;
    }

    /**
     * Matches case-insensitively and returns the spelling from the annotation; throws
     * IllegalArgumentException when no annotated field matches.
     */
    private static String getFieldName(Class<?> cls, String name) {

        for (Field field : getFields(cls)) {

            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            DatabaseColumn column = field.getAnnotation(DatabaseColumn.class);

            if (column != null && column.column().equalsIgnoreCase(name)) {

                return column.column();
            }
        }

        throw new IllegalArgumentException("Unable to find a db mapping for field: " + name);
    }

    /**
     * Wraps the existing selection in parentheses so its OR terms stay grouped: source "a=1 OR
     * b=2" with arg "c=?" gives "c=? AND (a=1 OR b=2)"; a null or empty source gives arg alone.
     */
    public static String apppendSelection(String source, String arg) {

        return arg + (!TextUtils.isEmpty(source)
                ? " AND (" + source + ")"
                : "");
    }

    private static Set<Field> getFields(Class cls) {

        return getFields(cls, null);

    }

    /**
     * Adds cls's declared fields, private and static ones included, then recurses into the
     * superclass until it is null, so the LinkedHashSet keeps subclass fields before inherited
     * ones. The set is created on the first non-null class; a null cls on the first call returns
     * null.
     */
    private static Set<Field> getFields(Class cls, Set<Field> fields) {

        if (cls == null) {
            return fields;

        }

        if (CollectionUtils.isEmpty(fields)) {
            fields = new LinkedHashSet<Field>(15);
        }

        // Get fields of this class
        final Field[] declaredFields = cls.getDeclaredFields();

        if (ArrayUtils.isNotEmpty(declaredFields)) {

            CollectionUtils.addAll(fields, declaredFields);

        }

        return getFields(cls.getSuperclass(), fields);

    }

    /**
     * Drops any index of that name first so the unique index is rebuilt over the given columns;
     * {"a","b"} is joined as "(a,b)".
     */
    public static void createUniqueNdx(SQLiteDatabase db, String ndxName, String tableName, String[] columnNames) {

        db.execSQL("DROP INDEX IF EXISTS " + ndxName);

        db.execSQL("CREATE UNIQUE INDEX " + ndxName + " ON " + tableName + "(" + StringUtils.join(columnNames, ',') + ");");
    }
}
