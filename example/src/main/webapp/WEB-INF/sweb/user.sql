dialect.mysql=com.garvitor.sweb.dao.dialect.MySQLDialect
user.count=select count(*) from t_user where [?and name like '%#name#%'?]
user.list=select id,name,email,age,birthday,phone from t_user where [?and name like '%#name#%'?] order by id desc
user.list.autopage=mysql
user.insert=insert into t_user(name,email,age,birthday,phone) values([name],[email],[age:int],[birthday:date],[phone])
user.insert.autokey=id
