-- 短信平台日志解析/统计后端所用的 MySQL 表 (MariaDB 10.11, lower_case_table_names=1, sql_mode='')
-- 每次启动都会加载, 所以全部用 CREATE TABLE IF NOT EXISTS; 表名一律小写 (代码里部分写成大写)
-- 只加代码查找行所用的索引, 不加 UNIQUE 键 (代码是先查后写, 部分 insert 吞掉异常)

-- ===== 明细表 =====
CREATE TABLE IF NOT EXISTS sms_submit (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), taskid BIGINT, mdn VARCHAR(21), callmdn VARCHAR(21), sizes VARCHAR(5), num INT,
	messageid VARCHAR(50), res_result VARCHAR(1), res_desc VARCHAR(20), res_content VARCHAR(2000), send_time VARCHAR(25),
	channelid VARCHAR(10), sn VARCHAR(50), sign VARCHAR(50), otype VARCHAR(2), province VARCHAR(10),
	status TINYINT, create_time DATETIME,
	INDEX idx_sms_submit_task (taskid, mdn),
	INDEX idx_sms_submit_mdn (mdn, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_arrive (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), taskid BIGINT, mdn VARCHAR(21), callmdn VARCHAR(21), sizes INT, num INT,
	messageid VARCHAR(50), result VARCHAR(1), stat_desc VARCHAR(50), arrive_time VARCHAR(30), channelid VARCHAR(10),
	otype VARCHAR(2), province VARCHAR(10), status TINYINT, create_time DATETIME, source VARCHAR(50),
	sn VARCHAR(50), res_content VARCHAR(2000), sign VARCHAR(50),
	INDEX idx_sms_arrive_task (taskid, mdn),
	INDEX idx_sms_arrive_status (status, create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_arrive_timeout (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), taskid VARCHAR(20), mdn VARCHAR(21), callmdn VARCHAR(21), sizes VARCHAR(5), num VARCHAR(5),
	messageid VARCHAR(50), result VARCHAR(1), stat_desc VARCHAR(50), arrive_time VARCHAR(30), channelid VARCHAR(10),
	status TINYINT, create_time DATETIME,
	INDEX idx_sms_arrive_timeout_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_arrive_api (
	sp_id VARCHAR(20), taskid VARCHAR(20), mdn VARCHAR(21), callmdn VARCHAR(21), sizes VARCHAR(5), num VARCHAR(5),
	messageid VARCHAR(50), result VARCHAR(1), stat_desc VARCHAR(50), arrive_time VARCHAR(30), channelid VARCHAR(10),
	sn VARCHAR(40), create_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_arrive_socket (
	spid VARCHAR(20), stat VARCHAR(20), mdn VARCHAR(21), callmdn VARCHAR(21), sn VARCHAR(40), type VARCHAR(5),
	result VARCHAR(1), arrive_time VARCHAR(30)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_socket_sn (
	taskid VARCHAR(20), sn VARCHAR(40), otype VARCHAR(2), callmdn VARCHAR(21),
	INDEX idx_sms_socket_sn_task (taskid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_deduct_arrive (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), taskid VARCHAR(20), mdn VARCHAR(21), callmdn VARCHAR(21), sizes INT, sign VARCHAR(40),
	send_time DATETIME, channelid VARCHAR(10), otype VARCHAR(2), province VARCHAR(10), res_content VARCHAR(4000),
	status TINYINT, create_time DATETIME, source VARCHAR(50),
	res_result TEXT, res_desc TEXT, result TEXT, stat_desc TEXT, sn VARCHAR(50),
	INDEX idx_sms_deduct_arrive_task (taskid, mdn),
	INDEX idx_sms_deduct_arrive_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_api_sn_new (
	taskid VARCHAR(30), spid VARCHAR(25), mdn VARCHAR(21), sn VARCHAR(30), createtime DATETIME,
	INDEX idx_sms_api_sn_new_mdn (mdn, spid, createtime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_black_object (
	spid VARCHAR(20), mdn VARCHAR(20), descption VARCHAR(500), grade VARCHAR(1), createtime DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_log (
	alarm_type VARCHAR(1), alarm_object_type VARCHAR(1), alarm_content TEXT, alarm_object TEXT, alarm_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_channel_speed_monitor (
	createtime DATETIME, channelid VARCHAR(10), monitortime VARCHAR(30), type VARCHAR(10), speed INT,
	INDEX idx_sms_channel_speed_monitor (createtime, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 任务/审核 =====
CREATE TABLE IF NOT EXISTS sms_send_task (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), createid VARCHAR(50), createtime DATETIME, send_type TINYINT, status TINYINT,
	succ INT DEFAULT 0, fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	content VARCHAR(2000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_api_audit_task (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), content TEXT, total INT, allnumber INT, unicomnumber INT, mobilenumber INT, telecomnumber INT,
	task_type INT, send_type INT, unicommdns MEDIUMTEXT, mobilemdns MEDIUMTEXT, telcommdns MEDIUMTEXT,
	extendaccessnum VARCHAR(20), sn VARCHAR(50), msgfmt VARCHAR(10), ltcontent TEXT, dxcontent TEXT, changeflag INT,
	operator VARCHAR(50), createtime DATETIME, createid VARCHAR(50), status TINYINT,
	INDEX idx_sms_api_audit_task_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_rereport_task (
	id INT AUTO_INCREMENT PRIMARY KEY,
	taskid VARCHAR(20), res_content VARCHAR(2000), mdn VARCHAR(21), sp_id VARCHAR(20), starttime VARCHAR(30), endtime VARCHAR(30),
	stat_desc VARCHAR(50), sign VARCHAR(50), source VARCHAR(50), status TINYINT, allnumber INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 配置表 (只读) =====
-- sms_sp_info 不能有 sms_api_audit_task 查询里未加表名前缀的列 (sp_id, content, total, sn ...)
CREATE TABLE IF NOT EXISTS sms_sp_info (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_name VARCHAR(100), unicom_num VARCHAR(20), mobile_num VARCHAR(20), telecom_num VARCHAR(20),
	return_fee_type VARCHAR(10), status TINYINT, callmdn VARCHAR(21), socket_flag TINYINT,
	mobile_suffix VARCHAR(20), unicom_suffix VARCHAR(20), telecom_suffix VARCHAR(20), unsubscribe_sms CHAR(1),
	unicom_group VARCHAR(50), mobile_group VARCHAR(50), telecom_group VARCHAR(50)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_charge (
	sp_id BIGINT, leftover_num BIGINT, leftover_mms_num BIGINT,
	INDEX idx_sms_sp_charge_sp (sp_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_alarm_info (
	spid BIGINT, alarmnumber BIGINT, email VARCHAR(500), mdn VARCHAR(500), scan_time VARCHAR(30),
	INDEX idx_sms_sp_alarm_info_sp (spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- sp_id: 专属通道绑定的企业 (空为不绑定)
-- succ_rate_status: AlarmLogDAO.updateChannelStatus 按消息里的 dbColName 更新的列 (唯一用到的是 succ_rate_status)
CREATE TABLE IF NOT EXISTS sms_send_channel_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channel_name VARCHAR(100), price VARCHAR(20), provincenetprice VARCHAR(20), province VARCHAR(255),
	protocol_type INT, status TINYINT, succ_rate_status TINYINT, sp_id VARCHAR(20)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mms_send_channel_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	price VARCHAR(20)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS channel_price (
	channelid INT, unicom_price INT, mobile_price INT, telecom_price INT,
	INDEX idx_channel_price_channel (channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_sms (
	phone VARCHAR(20)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_email (
	send_email VARCHAR(100), server_host VARCHAR(100), mail_password VARCHAR(100), subject VARCHAR(200), receive_email VARCHAR(1000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_pa_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channel_id INT, report_succ_rate INT, submit_succ_rate INT, send_num_limit INT, alarm_type VARCHAR(10),
	alarm_num INT, alarm_content VARCHAR(1000), alarm_interval_time INT, data_scan_time INT, alarm_flag TINYINT,
	delay_time INT, alarm_cycle INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_channel_queue_size (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channel_id INT, alarm_queue_size INT, alarm_object_type VARCHAR(10), alarm_interval_time INT, alarm_content VARCHAR(1000)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_channel_errcode (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channelid INT, errcode VARCHAR(50), alarm_type VARCHAR(10), alarm_content VARCHAR(1000), alarm_interval_time INT, alarm_flag TINYINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS channel_alarm_config (
	channelid INT, phone VARCHAR(500), email VARCHAR(500),
	INDEX idx_channel_alarm_config_channel (channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_err_code (
	supplier VARCHAR(50), errcode VARCHAR(50), reason VARCHAR(500), process_mode VARCHAR(50),
	INDEX idx_sms_err_code (supplier, errcode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_sp_api (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sp_id BIGINT, alarm_content VARCHAR(1000), no_send_time INT, submit_succ_ratetime INT, submit_succ_rate INT,
	audit_num_type VARCHAR(10), audit_num_rate INT, audit_num_time INT, audit_num INT, alarm_type VARCHAR(10),
	alarm_num INT, alarm_interval_time INT, phone VARCHAR(500), email VARCHAR(500), alarm_flag TINYINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_sp_arrive (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sp_id BIGINT, alarm_type VARCHAR(10), auto_switch_channel TINYINT, alarm_interval_time INT, alarm_content VARCHAR(1000),
	arrive_succ_ratetime INT, arrive_succ_rate INT, submit_succ_ratettme INT, submit_succ_rate INT,
	phone VARCHAR(500), email VARCHAR(500), delay_time INT, alarm_flag TINYINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_system_config (
	config_key VARCHAR(100), value TEXT,
	INDEX idx_sms_system_config_key (config_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_phonepool (
	phone VARCHAR(50), city VARCHAR(20),
	INDEX idx_sms_phonepool_phone (phone)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 统计表 (先按逻辑键查, 再 insert 或 update) =====
CREATE TABLE IF NOT EXISTS sms_sp_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), total INT DEFAULT 0, allnumber INT DEFAULT 0, succ INT DEFAULT 0, fail INT DEFAULT 0,
	arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_summary (stat_time, spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inter_sp_summary (
	stat_time DATE, spid VARCHAR(20), total INT DEFAULT 0, allnumber INT DEFAULT 0, succ INT DEFAULT 0, fail INT DEFAULT 0,
	arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_inter_sp_summary (stat_time, spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mms_sp_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), total INT DEFAULT 0, allnumber INT DEFAULT 0, succ INT DEFAULT 0, fail INT DEFAULT 0,
	arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_mms_sp_summary (stat_time, spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS aim_sp_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), modeid VARCHAR(20), otype VARCHAR(10),
	total INT DEFAULT 0, allnumber INT DEFAULT 0, succ INT DEFAULT 0, fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	show_succ INT DEFAULT 0, show_fail INT DEFAULT 0, bump_succ INT DEFAULT 0, bump_fail INT DEFAULT 0,
	INDEX idx_aim_sp_summary (stat_time, spid, modeid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_day_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), succ_phone INT DEFAULT 0, fail_phone INT DEFAULT 0, succ INT DEFAULT 0, fail INT DEFAULT 0,
	arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0, arrive_succ_phone INT DEFAULT 0, arrive_fail_phone INT DEFAULT 0,
	push_succ INT DEFAULT 0,
	INDEX idx_sms_sp_day_summary (stat_time, spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_province_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), otype VARCHAR(10), province VARCHAR(20),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_province_summary (stat_time, spid, channelid),
	INDEX idx_sms_sp_province_summary_ch (channelid, stat_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS aim_sp_province_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), otype VARCHAR(10), province VARCHAR(20),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_aim_sp_province_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mms_sp_province_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), otype VARCHAR(10), province VARCHAR(20),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_mms_sp_province_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_city_summary (
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), city VARCHAR(20),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_city_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inter_sp_country_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), country_code VARCHAR(50),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_inter_sp_country_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_sign_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), otype VARCHAR(10), sign VARCHAR(100),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_sign_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mms_sp_tem_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), channelid VARCHAR(10), otype VARCHAR(10), content VARCHAR(100),
	submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_mms_sp_tem_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_errcode_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), errcode VARCHAR(3000), channelid VARCHAR(10), sign VARCHAR(3000),
	allnumber INT DEFAULT 0, province VARCHAR(20), otype VARCHAR(10),
	INDEX idx_sms_errcode_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_resend_errcode_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, spid VARCHAR(20), errcode VARCHAR(3000), channelid VARCHAR(10), sign VARCHAR(3000),
	allnumber INT DEFAULT 0,
	INDEX idx_sms_resend_errcode_summary (stat_time, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pa_day_count (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	total_time DATE, channelid VARCHAR(10), sp_id VARCHAR(20), province VARCHAR(20), otype VARCHAR(10),
	intertype VARCHAR(10), nettype VARCHAR(10), price VARCHAR(20),
	submitresp_succ INT DEFAULT 0, submitresp_fail INT DEFAULT 0, report_succ INT DEFAULT 0, report_fail INT DEFAULT 0,
	INDEX idx_pa_day_count (total_time, channelid, sp_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_delay_ratio (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	createtime DATETIME, spid VARCHAR(20), channelid VARCHAR(10),
	five_less INT DEFAULT 0, ten_less INT DEFAULT 0, ten_to_twenty INT DEFAULT 0, twenty_to_thirty INT DEFAULT 0,
	thirty_to_sisty INT DEFAULT 0, five_min INT DEFAULT 0, ten_min INT DEFAULT 0, sisty_more INT DEFAULT 0,
	all_number INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_delay_ratio (createtime, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_delay_day (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	createtime DATETIME, spid VARCHAR(20),
	five_less INT DEFAULT 0, ten_less INT DEFAULT 0, ten_to_twenty INT DEFAULT 0, twenty_to_thirty INT DEFAULT 0,
	thirty_to_sisty INT DEFAULT 0, five_min INT DEFAULT 0, ten_min INT DEFAULT 0, sisty_more INT DEFAULT 0,
	arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_delay_day (createtime, spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inter_sms_sp_delay_ratio (
	createtime DATETIME, spid VARCHAR(20), channelid VARCHAR(10),
	five_less INT DEFAULT 0, ten_less INT DEFAULT 0, ten_to_twenty INT DEFAULT 0, twenty_to_thirty INT DEFAULT 0,
	thirty_to_sisty INT DEFAULT 0, sisty_more INT DEFAULT 0,
	all_number INT DEFAULT 0, submit_fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_inter_sms_sp_delay_ratio (createtime, spid, channelid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_phonepool_summary (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	stat_time DATE, phone VARCHAR(50), city VARCHAR(20), otype VARCHAR(10),
	succ INT DEFAULT 0, fail INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_phonepool_summary (stat_time, phone)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sp_channel_summary (
	stat_time VARCHAR(20), channelid VARCHAR(10), spid VARCHAR(10),
	submit_total INT DEFAULT 0, submit_succ INT DEFAULT 0, submit_fail INT DEFAULT 0,
	arrive_total INT DEFAULT 0, arrive_succ INT DEFAULT 0, arrive_fail INT DEFAULT 0,
	INDEX idx_sms_sp_channel_summary (stat_time, channelid, spid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_stat_sp_day_num (
	stat_time VARCHAR(20), pa_id VARCHAR(5), spid VARCHAR(10),
	submit_total INT, submit_succ INT, submit_fail INT, arrive_total INT, arrive_succ INT, arrive_fail INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_api_report_count (
	stat_time VARCHAR(20), spid VARCHAR(20), report_num INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_null_mobile_check_summary (
	id INT AUTO_INCREMENT PRIMARY KEY,
	spid VARCHAR(20), supplier VARCHAR(50), success INT DEFAULT 0, fail INT DEFAULT 0, monitortime DATETIME, summary_type VARCHAR(10),
	INDEX idx_sms_null_mobile_check_summary (spid, monitortime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_sign_auto_extract (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), sign VARCHAR(100), channel_id VARCHAR(10), type VARCHAR(10), type_value VARCHAR(100),
	send_count BIGINT DEFAULT 0, summary_date VARCHAR(20), create_time DATETIME, content TEXT,
	INDEX idx_sms_sign_auto_extract (sp_id, summary_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 扣费 (CheckSpFeeDAO / CheckSpMmsFeeDAO): sp 日/月发送量, send_key 为 daySendKey/monthSendKey, charge_type: day|month =====
CREATE TABLE IF NOT EXISTS sms_sp_user_charge (
	send_key VARCHAR(100) NOT NULL, sp_id BIGINT, charge_type VARCHAR(10), used_num BIGINT NOT NULL DEFAULT 0,
	create_time DATETIME, update_time DATETIME,
	INDEX idx_sms_sp_user_charge_key (send_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mms_sp_user_charge (
	send_key VARCHAR(100) NOT NULL, sp_id BIGINT, charge_type VARCHAR(10), used_num BIGINT NOT NULL DEFAULT 0,
	create_time DATETIME, update_time DATETIME,
	INDEX idx_mms_sp_user_charge_key (send_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 返回码重发 (ReturnCodeResendDAO): 通道+错误码 -> 重发通道, access_num 为该通道最多换通道数 =====
CREATE TABLE IF NOT EXISTS sms_return_code_resend (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channel_id VARCHAR(10), errcode VARCHAR(50), resend_channel_id VARCHAR(10), access_num INT,
	INDEX idx_sms_return_code_resend_ch (channel_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 未收到状态报告的提交 (SmsSubmitNoReportDAO), 与 sms_submit 同构 =====
CREATE TABLE IF NOT EXISTS sms_submit_noreport (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), taskid BIGINT, mdn VARCHAR(21), callmdn VARCHAR(21), sizes VARCHAR(5), num INT,
	messageid VARCHAR(50), res_result VARCHAR(1), res_desc VARCHAR(20), res_content VARCHAR(2000), send_time VARCHAR(25),
	channelid VARCHAR(10), sn VARCHAR(50), sign VARCHAR(50), otype VARCHAR(2), province VARCHAR(10),
	status TINYINT, create_time DATETIME,
	INDEX idx_sms_submit_noreport_task (taskid, mdn, messageid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ===== 用户回复 (SmsReplyDAO) =====
CREATE TABLE IF NOT EXISTS sms_reply_record (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), mobile VARCHAR(21), callmdn VARCHAR(21), subport VARCHAR(21), content VARCHAR(2000),
	reply_time VARCHAR(30), channelid VARCHAR(10), create_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- cmpp 企业待同步的回复 (由本项目以外写入, 读后删除)
CREATE TABLE IF NOT EXISTS sms_cmpp_reply (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20) NOT NULL, mdn VARCHAR(21), callmdn VARCHAR(21), subport VARCHAR(21), taskid VARCHAR(30),
	sn VARCHAR(100), content VARCHAR(2000), reply_time VARCHAR(30), create_time DATETIME,
	INDEX idx_sms_cmpp_reply_sp (sp_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 同步后待推送给企业的回复, createtime 为 yyyyMMddHHmmss 字符串
CREATE TABLE IF NOT EXISTS sms_reply_socket (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20), mdn VARCHAR(21), callmdn VARCHAR(21), subport VARCHAR(21), content VARCHAR(2000),
	taskid VARCHAR(30), sn VARCHAR(100), reply_time VARCHAR(30), createtime VARCHAR(14), status TINYINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 企业回复敏感词 (正则)
CREATE TABLE IF NOT EXISTS sms_reply_word (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20) NOT NULL, word VARCHAR(200) NOT NULL,
	INDEX idx_sms_reply_word_sp (sp_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 企业自动回复 (关键字正则 => 回复内容)
CREATE TABLE IF NOT EXISTS sms_reply_request (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	sp_id VARCHAR(20) NOT NULL, keyword VARCHAR(200) NOT NULL, content VARCHAR(1000),
	INDEX idx_sms_reply_request_sp (sp_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
