-- Stands in for the game's main.lua: calls the YHPlugins functions and prints what comes back.
-- restartApp is left out: it ends the process, as on a phone.
function onRefresh(name, data)
    print("onRefresh", name, data and #data)
end

YHPlugins.javaPrint("main.lua started")
YHPlugins.requestPermission()
print("isInternetConnected", YHPlugins.isInternetConnected())
print("getNavigationBarHeight", YHPlugins.getNavigationBarHeight())
print("getPreversionData", YHPlugins.getPreversionData("userId"))

print("getBannerAdHeight before", YHPlugins.getBannerAdHeight())
YHPlugins.setBannerAd()
print("getBannerAdHeight after", YHPlugins.getBannerAdHeight())
YHPlugins.showInterstitialAd()

print("gpgsIsLogined", YHPlugins.gpgsIsLogined())
YHPlugins.gpgsLogin()
print("gpgsIsLogined after login", YHPlugins.gpgsIsLogined())
YHPlugins.gpgsSave("save\0data")
YHPlugins.gpgsLoad()

YHPlugins.setNowNameForNotification("kim")
YHPlugins.scheduleNotification(2000, "lee", "Lee", "Are you there?", 2)
YHPlugins.scheduleNotification(3000, "kim", "Kim", "Not shown: Kim is on screen", 1)

print("saveFile", YHPlugins.saveFile("hello", "hello.txt"))
print("loadFile", YHPlugins.loadFile("hello.txt"))
print("canLoadFile", YHPlugins.canLoadFile("hello.txt"), YHPlugins.canLoadFile("missing.txt"))
YHPlugins.writeSaveTime(2, 1234)
print("readSaveTime", YHPlugins.readSaveTime(2))

local image = YHPlugins.makePhotoImage(io.open("src/main/res/mipmap/ic_launcher.png", "rb"):read("*a"))
print("makePhotoImage bytes", #image)
print("saveImageToMyPic", YHPlugins.saveImageToMyPic(image))

print("pcall saveFile without a name", pcall(YHPlugins.saveFile, "data"))
