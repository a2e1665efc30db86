/*
 * Defines one fixed Chinese-language account privacy notice as a constant string.
 */
package com.galtedex.app

/**
 * The text describes account creation, device-identifier linking and uploads, uploaded viewing and
 * usage records, and which local data stays on the device.
 */
const val ACCOUNT_PRIVACY =
    "注册时自选账号名和密码。注册、登录或升级旧账号时，本应用将设备识别码与用户 ID 关联，用于查询该设备的账号登录记录。识别码由 Android ID 在本机派生，无法读取时使用本次安装的随机码。首次同意启动同步后，每次打开应用都会将系统可提供的 Android ID、OAID 和 IMEI 上传给平台，未登录时记录为游客，登录后关联本账号。可在“我的 → 隐私政策与用户协议”中关闭启动同步。启用个性化广告时，广告 SDK 可使用 OAID。选择单次同步设备标识时，本应用还会将系统允许读取的 Android ID 原值、OAID 和默认卡槽 IMEI 与本账号关联，供管理员核对登录设备。系统未提供的标识只记录读取状态。仅登录同样可以使用账号。登录凭证加密保存在本机。在线播放次数、观看进度及搜索、收藏、页面访问、播放控制等业务操作会上传到平台数据库，用于用户记录、推荐排序和数据分析。登录后的在线观看记录与账号关联，游客记录使用随机身份。主动发送的弹幕内容、影片集数和播放时间会保存到服务端，并公开展示给观看同集的用户。本地视频文件、路径和通讯录不会上传。"
