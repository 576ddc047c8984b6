-- 示例源表 dbo.t_user 的输出表
CREATE TABLE t_sink (
    id INT PRIMARY KEY,
    name VARCHAR(255)
);
