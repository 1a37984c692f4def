create table t_user(id int auto_increment primary key, name varchar(40) not null, email varchar(80),
  age int, birthday date, phone varchar(20));
insert into t_user(name, email, age, birthday, phone) values
  ('张三', 'zhangsan@example.com', 30, '1995-01-02', '010-1234'),
  ('李四', 'lisi@example.com', 25, '2000-03-04', ''),
  ('王五', 'wangwu@example.com', 41, '1984-05-06', ''),
  ('赵六', 'zhaoliu@example.com', 35, '1990-07-08', '021-5678'),
  ('孙七', 'sunqi@example.com', 28, '1997-09-10', ''),
  ('周八', 'zhouba@example.com', 52, '1973-11-12', ''),
  ('吴九', 'wujiu@example.com', 19, '2006-12-13', '');
