dialect.mysql=com.garvitor.sweb.dao.dialect.MySQLDialect
user.count=select count(*) from t_user where [?and name like '#name#'?]
user.list=select id,name from t_user where [?and name like '#name#'?] order by id
user.list.autopage=mysql
# first page SQL in reverse order, so the tests can see it is used
user.list.autopage.first=select id,name from t_user order by id desc limit [pagesize:int]
