package com.pelradex.ui

/** Icon vocabulary. */
enum class Ico { Menu, Back, Search, Share, More, Copy, Down, Plus, Play, Pause, Stop, Mic, Clip, Bookmark, Pen, Lines, Globe, Check, Folder, Person, Send, Close, Spark, Wave, Trash, Mail, People, Todo, Sun, Lock, Translate, CheckCircle, Circle }
