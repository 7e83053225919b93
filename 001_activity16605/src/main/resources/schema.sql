-- 微信平台主库 wechat 与活动库 activity16605, 可重复执行: mariadb -uroot < schema.sql
CREATE DATABASE IF NOT EXISTS wechat DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS activity16605 DEFAULT CHARACTER SET utf8mb4;

-- 公众号用户
CREATE TABLE IF NOT EXISTS wechat.wx_user (
    u_openid       VARCHAR(64) NOT NULL PRIMARY KEY,
    u_headimgurl   VARCHAR(512),
    u_subscribe    TINYINT NOT NULL DEFAULT 0,
    u_qr_scene_str VARCHAR(128),
    u_createtime   DATETIME
);

-- 用户绑定的号码
CREATE TABLE IF NOT EXISTS wechat.wx_user_bind_info (
    ubi_openid        VARCHAR(64) NOT NULL,
    ubi_bind_identity VARCHAR(32) NOT NULL,
    ubi_area          VARCHAR(8),
    ubi_channel       VARCHAR(64),
    ubi_createtime    DATETIME,
    KEY idx_ubi_openid (ubi_openid),
    KEY idx_ubi_bind_identity (ubi_bind_identity)
);

-- 绑定/解绑记录: ubl_action 1 绑定 0 解绑
CREATE TABLE IF NOT EXISTS wechat.wx_user_bind_log (
    ubl_bind_identity VARCHAR(32) NOT NULL,
    ubl_bind_type     TINYINT NOT NULL,
    ubl_action        TINYINT NOT NULL,
    ubl_createtime    DATETIME,
    KEY idx_ubl_bind_identity (ubl_bind_identity)
);

-- 参与日志
CREATE TABLE IF NOT EXISTS activity16605.activity16605_join_log (
    join_id   BIGINT NOT NULL PRIMARY KEY,
    open_id   VARCHAR(64),
    phone_num VARCHAR(32),
    join_time DATETIME
);

-- 中奖记录, prize_id 10 为谢谢参与
CREATE TABLE IF NOT EXISTS activity16605.activity16605_award_info (
    award_id    BIGINT NOT NULL PRIMARY KEY,
    open_id     VARCHAR(64),
    prize_id    BIGINT NOT NULL,
    phone_num   VARCHAR(32),
    create_time DATETIME,
    KEY idx_award_phone_num (phone_num)
);

-- 奖品及库存
CREATE TABLE IF NOT EXISTS activity16605.activity16605_prize_info (
    prize_id     BIGINT NOT NULL PRIMARY KEY,
    prize_name   VARCHAR(64) NOT NULL,
    prize_stock  INT NOT NULL DEFAULT 0,
    prize_amount VARCHAR(32)
);

-- 上传的步数, 每个号码一行
CREATE TABLE IF NOT EXISTS activity16605.activity16605_step_log (
    step_id     BIGINT NOT NULL PRIMARY KEY,
    phone_num   VARCHAR(32) NOT NULL,
    step_num    INT,
    create_time DATETIME,
    update_time DATETIME,
    KEY idx_step_phone_num (phone_num)
);

-- 骰子记录, 每个号码一行: dick_0..dick_4 为五个机会, dick_time 为已投次数
CREATE TABLE IF NOT EXISTS activity16605.activity16605_dick_log (
    record_id   BIGINT NOT NULL PRIMARY KEY,
    phone_num   VARCHAR(32) NOT NULL,
    step_num    INT NOT NULL DEFAULT 0,
    dick_time   INT NOT NULL DEFAULT 0,
    dick_0      TINYINT NOT NULL DEFAULT 0,
    dick_1      TINYINT NOT NULL DEFAULT 0,
    dick_2      TINYINT NOT NULL DEFAULT 0,
    dick_3      TINYINT NOT NULL DEFAULT 0,
    dick_4      TINYINT NOT NULL DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    UNIQUE KEY uk_dick_phone_num (phone_num)
);
