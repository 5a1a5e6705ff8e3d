create table if not exists exp (id int primary key, state varchar(32));
create table if not exists result (id int auto_increment primary key, exp_id int, phase varchar(255), result text, result_summary text, seq int, success boolean, result_date datetime);
create table if not exists currentDB (dslabDatabase_id int);
create table if not exists dslabDatabase (id int primary key, database_name varchar(64), dbAddress_id int, user_id int);
create table if not exists databaseAddress (id int primary key, ip int unsigned, port int);
create table if not exists user (id int primary key, user_name varchar(64), password varchar(64));
