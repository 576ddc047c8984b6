// Stand-in for the framework's MyDruidDataSource, which can't be had here: a plain Druid pool.
package com.af.v4.system.common.datasource;

import com.alibaba.druid.pool.DruidDataSource;

public class MyDruidDataSource extends DruidDataSource {
}
