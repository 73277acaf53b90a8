create table if not exists y9_tenant (id varchar(64) primary key, name varchar(255));
create table if not exists y9_user_online (id varchar(64) primary key, login_name varchar(255),
    guid_path varchar(1000), person_id varchar(64), tenant_id varchar(64), tenant_login_name varchar(255),
    tenant_name varchar(255));
