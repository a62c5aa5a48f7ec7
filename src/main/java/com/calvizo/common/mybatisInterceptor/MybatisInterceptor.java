/*
 * Rewrites a select statement's SQL just before MyBatis prepares it, when the mapper method
 * carries Permissions. It unwraps plugin proxies to reach the statement handler and finds the
 * annotation from the mapped statement id. It then reads the scope from the named property of the
 * parameter object and ANDs an ORG_CODE regular-expression test into the innermost select. With no
 * annotation, no parameter, no such property or a blank scope, the SQL is left as it was. The new
 * text is stored in the BoundSql before proceed runs, so the prepared statement uses it.
 */
package com.calvizo.common.mybatisInterceptor;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperatorType;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SubSelect;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * The org scope of {@link Permissions} mapper methods: the query keeps only the rows whose ORG_CODE matches the
 * regular expression in the parameter's field (AuthUtils gives it; "[0-9]*" for the admin, which a row without
 * ORG_CODE matches too). PageHelper's count of such a list ("<id>_COUNT") gets the same scope.
 */
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})})
public class MybatisInterceptor implements Interceptor {

    private final Log log = LogFactory.get(MybatisInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object target = invocation.getTarget();
        // Other plugins may wrap the handler in JDK proxies, and each layer's invocation handler
        // keeps the wrapped object in its "target" field. The loop peels off layers until it
        // reaches a non-proxy object.
        while (Proxy.isProxyClass(target.getClass())) {
            target = SystemMetaObject.forObject(Proxy.getInvocationHandler(target)).getValue("target");
        }
        MetaObject metaObject = SystemMetaObject.forObject(target);
        // "delegate" reaches the routing handler's inner handler, which owns the mapped statement
        // and the bound SQL used below.
        MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        Permissions permissions = findPermissions(mappedStatement.getId());
        BoundSql boundSql = (BoundSql) metaObject.getValue("delegate.boundSql");
        Object param = boundSql.getParameterObject();
        if (null != permissions && null != param) {
            MetaObject paramMeta = SystemMetaObject.forObject(param);
            // A parameter without a getter for the configured property leaves scope null, so the
            // SQL is not changed.
            Object scope = paramMeta.hasGetter(permissions.fieldName()) ? paramMeta.getValue(permissions.fieldName()) : null;
            if (null != scope && StringUtils.isNotBlank(scope.toString())) {
                metaObject.setValue("delegate.boundSql.sql", addScope(boundSql.getSql(), scope.toString()));
            }
        }
        return invocation.proceed();
    }

    // Precondition: the SQL must parse as a plain select, and its innermost FROM item must be a
    // table. Otherwise a cast throws and the query fails instead of running unscoped.
    static String addScope(String sql, String scope) throws JSQLParserException {
        Select select = (Select) CCJSqlParserUtil.parse(sql);
        PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
        // Example: for "SELECT count(0) FROM (SELECT ... FROM t a) tmp" the loop descends into the
        // inner select, so the condition lands next to alias a.
        while (plainSelect.getFromItem() instanceof SubSelect) { // PageHelper counts some lists from a sub-select of them
            plainSelect = (PlainSelect) ((SubSelect) plainSelect.getFromItem()).getSelectBody();
        }
        Table table = (Table) plainSelect.getFromItem();
        // With alias "a" the column renders as "a.ORG_CODE". Without an alias it is qualified by
        // the table itself, such as "t_x.ORG_CODE".
        Column column = new Column(null == table.getAlias() ? table : new Table(table.getAlias().getName()), "ORG_CODE");
        RegExpMySQLOperator regexp = new RegExpMySQLOperator(RegExpMatchOperatorType.MATCH_CASESENSITIVE);
        Function orgCode = new Function();
        orgCode.setName("IFNULL");
        // IFNULL makes a null column compare as the empty string instead of giving a NULL test
        // result that would drop the row.
        orgCode.setParameters(new ExpressionList(column, new StringValue("")));
        regexp.setLeftExpression(orgCode);
        // Single quotes are doubled so the scope stays one SQL string literal: a'b becomes 'a''b'.
        regexp.setRightExpression(new StringValue(scope.replace("'", "''")));
        Expression where = plainSelect.getWhere();
        // Any existing WHERE is kept, with the scope test ANDed after it.
        plainSelect.setWhere(null == where ? regexp : new AndExpression(where, regexp));
        // The statement is rendered again from the parsed tree, so its text may differ in spacing
        // from the mapper's SQL.
        return select.toString();
    }

    // Statement ids have the form "<mapper class>.<method>". For "x.UserMapper.list_COUNT" it
    // loads x.UserMapper and looks for "list". The first public method with that name carrying the
    // annotation wins. An id whose prefix is not a loadable class logs at debug level and gives
    // null.
    private Permissions findPermissions(String statementId) {
        int dot = statementId.lastIndexOf('.');
        try {
            Class<?> mapper = Class.forName(statementId.substring(0, dot));
            String name = statementId.substring(dot + 1).replaceFirst("_COUNT$", "");
            for (Method method : mapper.getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(Permissions.class)) {
                    return method.getAnnotation(Permissions.class);
                }
            }
        } catch (ClassNotFoundException e) {
            log.debug(e, "no mapper class for {}", statementId);
        }
        return null;
    }
}
