package com.jalsafen.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** Glide 据此生成 GlideApp */
@GlideModule
class HxmGlideModule : AppGlideModule()
