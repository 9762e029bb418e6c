/*
 * Holds the HTTP endpoint addresses the client calls, as string constants with no methods and no
 * state. Every address begins with the SERVER prefix but spells it out in full, so changing SERVER
 * alone moves none of them. Some addresses end in a slash and some do not, so any code that joins
 * a further segment must match each constant's form.
 */
package com.ixberia.client.utils;

/**
 * UPDATE_SEND, GET_POST_INFO and DEL_SEND hold the identical string, as do COLLECT_DEL and
 * GET_COLLECT_LIST, so these names cannot be told apart by value alone.
 */
public class WDUrl {

    /**
     * 发布信息
     */
    public static final String SEND = "https://api.appserver.example/postss";
    /**
     * 更新信息
     */
    public static final String UPDATE_SEND = "https://api.appserver.example/postss/";
    /**
     * 获取类目
     */
    public static final String GET_CATEGORYS = "https://api.appserver.example/categorys";
    /**
     * 获取单个个人发布的信息
     */
    public static final String GET_UID_SEND = "https://api.appserver.example/posts/indexbyuid/";
    /**
     * 获取所有个人发布的信息（根据位置筛选）
     */
    public static final String GET_PLAZA_INFO_LOCATION = "https://api.appserver.example/posts/indexbyfilter/";

    /**
     * 获取发布信息
     */
    public static final String GET_POST_INFO = "https://api.appserver.example/postss/";
    /**
     * 收藏
     */
    public static final String COLLECT = "https://api.appserver.example/collectpostss";
    /**
     * 删除收藏的内容
     */
    public static final String COLLECT_DEL = "https://api.appserver.example/collectpostss/";
    /**
     * 收藏的列表
     */
    public static final String GET_COLLECT_LIST = "https://api.appserver.example/collectpostss/";
    /**
     * 删除发布的信息
     */
    public static final String DEL_SEND = "https://api.appserver.example/postss/";

    /*
*********************************************
   服务器地址
*********************************************
*/
    protected final static String SERVER = "https://api.appserver.example/";

	/*
     * 
	 *********************************************
	 * 接口地址
     *******************
			**************************
	 */

     /*用户相关接口
     *	 */

    /**
     * 注册
     */
    public static final String REGISTER = "https://api.appserver.example/useregisters";
    /**
     * 登陆
     */
    public static final String LOGIN_LOCAL = "https://api.appserver.example/userlogins/login";

    /**
     * 第三方登录
     */
    public static final String LOGIN_OAUTH = "https://api.appserver.example/userauths/login";

    /**
     * 验证码
     */
    public static final String CHANGE_PASSWORD_1 = "https://api.appserver.example/userresetpasswds/verifycode";
    /**
     * 修改密码
     */
    public static final String CHANGE_PASSWORD_2 = "https://api.appserver.example/userresetpasswds/resetbyverifycode";
    /**
     * 上传录音数据
     */
    public static final String UPLOAD_RECORD_DATA = "https://api.appserver.example/audios/upload";
    /**
     * 获取录音
     */
    public static final String GET_RECORD_BUFFER = "https://api.appserver.example/audios/download/";
    /**
     * Complete path with no trailing slash; it is the only counters endpoint here.
     */
    public static final String GET_COUNT = "https://api.appserver.example/counters/getall";
    /**
     * 发表评论
     */
    public static final String SEND_COMMENT = "https://api.appserver.example/messageboards";
    /**
     * 获取评论列表
     */
    public static final String GET_COMMENT_LIST = "https://api.appserver.example/messageboards/viewbypostsid/";
    /**
     * 外分享地址
     */
    public static final String SHARE_URL = "https://api.appserver.example/shareurls";

    /**
     * Sibling of GET_COMMENT_LIST under messageboards, but without a trailing slash.
     */
    public static final String GET_COMMENT_COMMENT = "https://api.appserver.example/messageboards/viewbyself";
    public static final String SORT_URL = "https://api.appserver.example/sorttypes";
    /**
     * UploadImgAsyncTask adds the access-token query parameter to this address before posting the
     * image files.
     */
    public static final String UPLOAD_IMGS = "https://api.appserver.example/uploadfiles/uploadproductimage";
    //头像上传
    public static final String UPLOAD_IMG_USER = "https://api.appserver.example/uploadfiles/uploadportraitimage";
    /**
     * Unlike the area and community addresses below it, the city address has no trailing slash.
     */
    public static final String GET_CITY_INFO = "https://api.appserver.example/locations/city";
    //区域
    public static final String GET_AREA_INFO = "https://api.appserver.example/locations/area/";
    //社区
    public static final String GET_COMMUNITY_INFO = "https://api.appserver.example/locations/community/";
    //搜索　位置
    public static final String SEARCH_COMMUNITY = "https://api.appserver.example/locations/search/";
    /**
     * Bare collection path under userprofiles, with no trailing slash.
     */
    public static final String UPLOAD_USER_INFO = "https://api.appserver.example/userprofiles";

}
