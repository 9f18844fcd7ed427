CREATE DATABASE IF NOT EXISTS pay DEFAULT CHARSET utf8mb4;
USE pay;
CREATE TABLE IF NOT EXISTS pay_order (
  order_id VARCHAR(32) PRIMARY KEY,
  order_type VARCHAR(32),
  channel_code VARCHAR(64),
  channel VARCHAR(64),
  pid INT,
  sid INT,
  pro_idx INT,
  status INT NOT NULL DEFAULT 0,
  user_id BIGINT,
  create_time BIGINT,
  pay_price FLOAT,
  trans_id VARCHAR(64) UNIQUE
);
CREATE TABLE IF NOT EXISTS pay_config (
  name VARCHAR(32) PRIMARY KEY,
  data TEXT
);
